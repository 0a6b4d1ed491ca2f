/*
 * Hashes a drawn pattern and compares it with a stored digest; GestureLoginActivity checks input
 * against the bytes cached under "gesture_password".
 */
package com.torbelor.jhpark.utils;

import com.torbelor.jhpark.view.LockPatternView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * 手势密码：点序列转摘要，及与保存的摘要比对
 */
public class LockPatternUtil {

    /**
     * 每个点一个字节(row * 3 + column)，按顺序取SHA-1
     */
    public static byte[] patternToHash(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < pattern.size(); i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // Cells are numbered 0 to 8 row by row; e.g. row 1, column 2 gives 5. Order counts, so
            // the same cells drawn in another order hash differently.
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            return bytes;
        }
    }

    /**
     * 手势与保存的摘要是否一致
     */
    public static boolean checkPattern(List<LockPatternView.Cell> pattern, byte[] storedHash) {
        return Arrays.equals(patternToHash(pattern), storedHash);
    }
}
