package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 档案表单插件基类：为子类给出的控件注册点击监听
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin {

    /**
     * 需要点击监听的控件标识，可为null
     */
    protected abstract List<String> getListenerCustomKeys();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        if (keys != null) {
            addClickListeners(keys.toArray(new String[0]));
        }
    }
}
