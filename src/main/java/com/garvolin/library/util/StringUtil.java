/*
 * Static helpers that check, convert and read strings: emptiness, phone and email tests, trimming,
 * unescaping, hex encoding, copying to the clipboard and reading asset text. The only shared state
 * is the constant hex digit table. The clipboard copy gets its context from the APPLibrary
 * singleton, so it needs that context set first.
 */
package com.garvolin.library.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.garvolin.library.APPLibrary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     *   判断是否为空字符串
     */
    public static boolean isEmpty(String str) {
        if (str == null) return true;
        // A whitespace-only string counts as non-empty.
        if (str.equals("")) return true;
        return false;
    }

    /**
     *   判断字符串是否为手机号
     */
    public static boolean isPhoneNumber(String text) {
        if(StringUtil.isEmpty(text)) return false;
        // Exactly eleven digits starting with 1, e.g. "10000000000" passes but a twelve-digit
        // string fails; the anchors make find() act as a full match.
        Pattern p = Pattern.compile("^[1][0-9]{10}$");
        Matcher m = p.matcher(text);
        if( !m.find( ) ) {
            return false;
        }
        return true;
    }

    /**
     *   判断是否为手机号
     */
    public static boolean checkContainMobile(String mobile) {
        // Unlike isPhoneNumber, this allows one separator after each digit (dash, whitespace, dot,
        // or ASCII or full-width comma) and ten or more digits after the 1. For example,
        // "138-1234-5678" matches, and Pattern.matches requires the whole string to fit.
        String regex = "(1)([-\\s\\.，,]?)(\\d[-\\s\\.，,]?){10,}";
        return Pattern.matches(regex,mobile);
    }


    /**
     *   判断字符串是否有效邮箱
     */
    public static boolean isEmail(String email) {
        if(StringUtil.isEmpty(email)) return false;

        // Only an '@' is required, so "a@" passes.
        return email.contains("@");
    }


    /**
     *   复制内容到粘贴板
     */
    public static void copyToClipboard(String content) {
        ClipboardManager clipboard = (ClipboardManager) APPLibrary.getInstance().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip=ClipData.newPlainText("Label",content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     *   去除头尾空白字符
     */
    public static String trimSpaceAndWrap(String strText) {
        String ret=strText.replaceAll("^\\s+|\\s+$", "");
        return ret;
    }

    /**
     *   将\\uXXXX转义序列转换为字符
     */
    public static String unicode2String(String s) {
        Pattern r = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher m = r.matcher(s);
        char ch;
        while (m.find()) {
            ch = (char) Integer.parseInt(m.group(2), 16);
            s = s.replace(m.group(1), ch + "");
        }
        return s;
    }

    /**
     *   读取assets文件内容
     */
    public static String getFromAssets(Context context, String fileName){
        // The readers close the asset's stream when done, or on a failure mid-read.
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line="";
            StringBuilder result= new StringBuilder();
            // readLine drops line terminators, so the lines are joined with nothing between them.
            while((line = bufReader.readLine()) != null)
                result.append(line);
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    final static char[] hexArray = "0123456789ABCDEF".toCharArray();



    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension: byte -1 becomes 255 and maps to "FF", high
            // nibble first.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
