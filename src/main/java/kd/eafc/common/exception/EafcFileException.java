/*
 * Business exception carrying a user-facing message, thrown for empty downloads and oversized
 * zips.
 */
package kd.eafc.common.exception;

import kd.bos.exception.KDBizException;

/**
 * 档案文件异常：消息直接提示给用户
 */
public class EafcFileException extends KDBizException {

    public EafcFileException(String message) {
        super(message);
    }
}
