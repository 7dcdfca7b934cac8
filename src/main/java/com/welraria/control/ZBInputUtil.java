/*
 * Adds character filters to EditText fields and checks 11-digit numbers starting with 1 and a
 * second digit from 3 to 9.
 */
package com.welraria.control;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * 输入框工具
 */
public class ZBInputUtil {
    /**
     * Keeps ASCII letters, digits, whitespace and CJK ideographs in U+4E00–U+9FA5; everything else
     * is stripped.
     */
    private static final Pattern SPECIAL_CHAR = Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5\\s]");
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 禁止输入特殊字符(只留字母、数字、汉字)
     */
    public static void setNoSpecialChar(EditText editText) {
        addFilter(editText, new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                String result = SPECIAL_CHAR.matcher(text).replaceAll("");
                // Null keeps the typed text as is; a string takes the place of source[start, end),
                // so only the stripped characters are lost.
                return result.equals(text) ? null : result;
            }
        });
    }

    /**
     * 禁止输入空格
     */
    public static void setNoSpaceChar(EditText editText) {
        addFilter(editText, new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                String result = text.replaceAll("\\s", "");
                return result.equals(text) ? null : result;
            }
        });
    }

    /**
     * Null, or anything but exactly 11 digits of that form, is false.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    private static void addFilter(EditText editText, InputFilter filter) {
        // Appends to the existing filters rather than replacing them, so length limits and earlier
        // filters stay active.
        InputFilter[] filters = editText.getFilters();
        InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
        newFilters[filters.length] = filter;
        editText.setFilters(newFilters);
    }
}
