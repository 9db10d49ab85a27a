package kd.eafc.common.util.formshow;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 借阅申请单视图工具：借阅链接与访问ip校验
 */
public class BorrowApplyViewUtil {

    /**
     * 借阅链接的落地页
     */
    public static final String BORROW_JUMP_FORM = "eafc_borrow_jump";

    /**
     * 借阅人的借阅链接：落地页地址，参数encrypt为加密的{pkid, formId}
     */
    public static String getBorrowUrl(DynamicObject borrowApply, DynamicObject borrowUser) {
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
     * 访问设备ip的录入格式：以逗号或分号分隔的IPv4地址，各段可为*
     */
    public static boolean isValidInput(String ipList) {
        for (String ip : ipList.split("[,;，；]")) {
            if (!ip.trim().matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d|\\*)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d|\\*)")) {
                return false;
            }
        }
        return true;
    }
}
