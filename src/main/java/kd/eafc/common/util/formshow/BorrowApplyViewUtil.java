package kd.eafc.common.util.formshow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 借阅申请单视图工具：借阅链接、访问ip校验与分类分录自定义列的显示
 */
public class BorrowApplyViewUtil {

    /**
     * 借阅链接的落地页
     */
    public static final String BORROW_JUMP_FORM = "eafc_borrow_jump";

    private static final String IP_SEPARATOR = "[,;，；]";
    private static final String IP_NUMBER = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final String IP_PART = "(" + IP_NUMBER + "|\\*)";

    private final IDataModel model;
    private final IFormView view;

    public BorrowApplyViewUtil(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * 分类分录（eafc_entry_cb）的自定义列（eafc_cus_*）：映射行的目标字段显示，其余隐藏
     */
    public void customFieldVisible(DynamicObjectCollection fieldRelations) {
        Set<String> mapped = fieldRelations.stream().map(row -> row.getString("fpy_tar_fieldnum")).collect(Collectors.toSet());
        for (IDataEntityProperty property : model.getEntryEntity("eafc_entry_cb").getDynamicObjectType().getProperties()) {
            if (property.getName().startsWith("eafc_cus_")) {
                view.setVisible(mapped.contains(property.getName()), property.getName());
            }
        }
    }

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
        String secret = System.getProperty("eafc.borrow.secret", "eafc-aruse-borrow");
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static String encrypt(String text) {
        try {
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
