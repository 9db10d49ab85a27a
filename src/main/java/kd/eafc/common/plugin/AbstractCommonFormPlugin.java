/*
 * Base form plugin that turns a subclass's list of control keys into click listeners when the form
 * registers its listeners, and gives subclasses an empty F7 selection hook to override.
 */
package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单插件基类：注册子类指定控件的点击监听，并监听基础资料F7选择
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The parent runs first so its own registration is kept; a null key list adds no click
        // listeners.
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        if (keys != null) {
            addClickListeners(keys.toArray(new String[0]));
        }
    }

    /**
     * 需要监听点击的控件
     */
    protected abstract List<String> getListenerCustomKeys();

    /**
     * Empty by default, so F7 selection goes ahead unchanged unless a subclass overrides this
     * method.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
