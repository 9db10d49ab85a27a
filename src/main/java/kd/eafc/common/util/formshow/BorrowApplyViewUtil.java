/*
 * Supports the borrow application page in three ways: showing and filling the classified-borrow
 * entry, building the encrypted borrow link, and checking visitor IP addresses against an allow
 * list. The entry's custom columns take their visibility and headers from field mapping rows.
 * Added rows copy archive fields, plus the mapped fields, from the records of the selected
 * business type. The link carries the bill id and form id as JSON, encrypted with AES and made
 * URL-safe, and decryptBorrowInfo reverses each of these steps.
 */
package kd.eafc.common.util.formshow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 借阅申请单视图工具：借阅链接与访问ip校验，按分类借阅的自定义列与分录
 */
public class BorrowApplyViewUtil {

    /**
     * 借阅链接的落地页
     */
    public static final String BORROW_JUMP_FORM = "eafc_borrow_jump";

    /**
     * 按分类借阅的分录及其自定义列前缀
     */
    private static final String ENTRY_CB = "eafc_entry_cb";
    private static final String CUS_PREFIX = "eafc_cus_";

    private final IDataModel model;
    private final IFormView view;

    public BorrowApplyViewUtil(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * 按字段映射显示分类分录的自定义列：映射到的列可见，列名取映射的列名；其余自定义列隐藏
     */
    public void customFieldVisible(DynamicObjectCollection mappingRows) {
        // All custom columns are hidden first, so that afterwards only the columns named in the
        // mappings are visible.
        for (IDataEntityProperty property : model.getEntryEntity(ENTRY_CB).getDynamicObjectType().getProperties()) {
            if (property.getName().startsWith(CUS_PREFIX)) {
                view.setVisible(false, property.getName());
            }
        }
        EntryGrid grid = view.getControl(ENTRY_CB);
        // Each mapping shows its target column and renames its header; a target outside the custom
        // prefix is shown as well.
        for (DynamicObject row : mappingRows) {
            view.setVisible(true, row.getString("fpy_tar_fieldnum"));
            grid.setColumnProperty(row.getString("fpy_tar_fieldnum"), "header", row.getString("fpy_tar_colname"));
        }
    }

    /**
     * 按选中的档案（发票）主键添加分类分录：每条一行，带出档案信息及映射字段的值
     */
    public void fullCusEntryDataById(List<Object> pks) {
        // The business type must already be chosen; its eafc_billid names the entity that the
        // selected records are loaded from.
        DynamicObject busType = (DynamicObject) model.getValue("eafc_borrow_way_type");
        DynamicObject fieldRel = BusinessDataServiceHelper.loadSingle("fpy_aru_borrow_fieldrel",
                "entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum", new QFilter("fpy_business_type.id", "=", busType.getLong("id")).toArray());
        // Without a mapping for the business type, rows still get the archive fields but no mapped
        // values.
        DynamicObjectCollection mappings = fieldRel == null ? new DynamicObjectCollection() : fieldRel.getDynamicObjectCollection("entryentity");
        DynamicObject[] records = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(busType.getString("eafc_billid")));
        if (records.length == 0) {
            return;
        }
        // One new row is created per loaded record, and rows[i] holds the index of the row filled
        // from records[i].
        int[] rows = model.batchCreateNewEntryRow(ENTRY_CB, records.length);
        for (int i = 0; i < records.length; i++) {
            DynamicObject record = records[i];
            model.setValue("eafc_relation_fid_cb", record.getPkValue(), rows[i]);
            model.setValue("eafc_file_code_cb", record.get("eafc_file_code"), rows[i]);
            model.setValue("eafc_archivenum_cb", record.get("eafc_archivenum"), rows[i]);
            model.setValue("eafc_arcorg_cb", record.get("eafc_arcorg"), rows[i]);
            model.setValue("eafc_entity_status_cb", record.get("eafc_entity_status"), rows[i]);
            DynamicObject location = record.getDynamicObject("eafc_shelf_location_obj");
            // The location name is set only when the record has a shelf location.
            if (location != null) {
                model.setValue("eafc_location_cb", location.get("name"), rows[i]);
            }
            for (DynamicObject mapping : mappings) {
                // Each mapping copies the record's source field into the row's target field.
                model.setValue(mapping.getString("fpy_tar_fieldnum"), record.get(mapping.getString("fpy_src_fieldnum")), rows[i]);
            }
        }
    }

    /**
     * The separator accepts ASCII and full-width commas and semicolons. IP_NUMBER matches 0 to 255
     * without leading zeros, so 256 and 01 are rejected.
     */
    private static final String IP_SEPARATOR = "[,;，；]";
    private static final String IP_NUMBER = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final String IP_PART = "(" + IP_NUMBER + "|\\*)";

    /**
     * 借阅人的借阅链接：落地页地址，参数encrypt为加密的{pkid, formId}
     */
    public static String getBorrowUrl(DynamicObject borrowApply, DynamicObject borrowUser) {
        return getBorrowUrl(borrowApply);
    }

    /**
     * 借阅单的借阅链接
     */
    public static String getBorrowUrl(DynamicObject borrowApply) {
        JSONObject info = new JSONObject();
        info.put("pkid", borrowApply.getPkValue());
        info.put("formId", borrowApply.getDynamicObjectType().getName());
        String base = RequestContext.get().getClientFullContextPath();
        return (base.endsWith("/") ? base : base + "/") + "index.html?formId=" + BORROW_JUMP_FORM + "&encrypt="
                + URLEncoder.encode(encrypt(info.toJSONString()), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // The secret comes from the eafc.borrow.secret system property, with a built-in default.
        // Its SHA-256 digest, cut to 16 bytes, is the AES key, so a link decrypts only where the
        // same property value is set.
        String secret = System.getProperty("eafc.borrow.secret", "eafc-aruse-borrow");
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static String encrypt(String text) {
        try {
            // The cipher text is encoded as URL-safe Base64 without padding, and the caller then
            // URL-encodes it, so the value survives as a query parameter.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解密借阅链接的参数，无法解密时返回null
     */
    public static JSONObject decryptBorrowInfo(String encrypted) {
        try {
            return JSON.parseObject(new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(encrypted)), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /**
     * 访问设备ip的录入格式：以逗号或分号分隔的IPv4地址，各段可为*
     */
    public static boolean isValidInput(String ipList) {
        for (String ip : ipList.split(IP_SEPARATOR)) {
            // Each part is trimmed and must be four dot-separated parts, each 0 to 255 or *. Empty
            // text, or an empty part between two separators, fails. A trailing separator passes,
            // because split drops trailing empty strings.
            if (!ip.trim().matches("(" + IP_PART + "\\.){3}" + IP_PART)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 严格的IPv4地址
     */
    public static boolean isValidIPStrict(String ip) {
        return ip != null && ip.matches("(" + IP_NUMBER + "\\.){3}" + IP_NUMBER);
    }

    /**
     * ip是否在允许的范围内：未设置范围时不限，*匹配任意一段
     */
    public static boolean checkIpStr(String ip, String allowedIps) {
        // An empty allow list permits every address.
        if (allowedIps == null || allowedIps.trim().isEmpty()) {
            return true;
        }
        for (String allowed : allowedIps.split(IP_SEPARATOR)) {
            if (ip.matches(allowed.trim().replace(".", "\\.").replace("*", IP_NUMBER))) {
                return true;
            }
        }
        return false;
    }
}
