/*
 * Converts between bytes, hex text and integers, averages arrays after dropping one extreme value
 * at each end, and does decimal-exact arithmetic and rounding by routing floating-point values
 * through BigDecimal. Every method is static and keeps no state. getHexData builds on byteToHex,
 * and the two-argument div delegates to the three-argument one with a scale of 10.
 */
package com.renvonia.mx8.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

public class DataTransfor {

    /**
     * 把字节转换为两位16进制字符串
     */
    public static String byteToHex(byte b) {
        // Masking with 0xFF drops sign extension, so (byte) -1 gives "ff". A value of 10 gives
        // "a", which is padded to "0a" below.
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    // 生成hex byte[] to hex string
    public static String bytesToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() < 2) {
                buf.append(0);
            }
            buf.append(hex);
        }
        return buf.toString();
    }

    /**
     * Drops one largest and one smallest value and averages the rest with integer division: {1, 5,
     * 3, 9} gives (18 - 9 - 1) / 2 = 4. The divisor is the length minus two, so at least three
     * values are expected.
     */
    public static int average(int[] datas) {

        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;


        int sum = 0;
        for (int i = 0; i < datas.length; i++) {
            int data = datas[i];
            sum = sum + data;

            if (data > max) {
                max = data;
            }

            if (data < min) {
                min = data;
            }
        }

        return (sum - max - min) / (datas.length - 2);
    }

    /**
     * Max and min start from the first element, so an empty array throws here. Unlike the int
     * version, the result keeps its fraction.
     */
    public static float average(float[] datas) {

        float max = datas[0];
        float min = datas[0];

        float sum = 0;
        for (int i = 0; i < datas.length; i++) {
            float data = datas[i];

            if (data > max) {
                max = data;
            }

            if (data < min) {
                min = data;
            }

            sum = sum + data;

        }

        return (sum - max - min) / (datas.length - 2);
    }


    public static byte intToByte(int num) {

        return (byte) num;

    }


    /**
     * 把字节转换成无符号整数
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }


    /**
     * Each element is cast to Float and unboxed, and the resulting float[] is returned typed as
     * Object.
     */
    public static Object toPrimitiveFloatArray(List<?> list) {
        float[] arr = new float[list.size()];
        int i = 0;
        for (Object o : list) {
            arr[i++] = ((Float) o);
        }
        return arr;
    }


    public static String getHexData(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append("0x");
            sb.append(DataTransfor.byteToHex(data[i]));
            sb.append(',');
        }
        // Removes the trailing comma, so {10, -1} gives "0x0a,0xff". With an empty array the
        // builder is empty and this call throws.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }


    /**
     * Here digit counts significant digits, and RoundingMode.DOWN truncates toward zero: 123.456f
     * with digit 4 gives 123.4. Float.toString supplies the short decimal form rather than the
     * full binary expansion.
     */
    public static float getDigitNum(float data, int digit) {
        if (data == Float.POSITIVE_INFINITY || data == Float.NEGATIVE_INFINITY) {
            System.out.println("Float in error!");
            return 0f;
        }
        BigDecimal bigDecimal = new BigDecimal(Float.toString(data));
        BigDecimal rounded = bigDecimal.round(new MathContext(digit, RoundingMode.DOWN));
        return Float.parseFloat(rounded.toString());
    }

    public static String getDigitNum(double data, int digit) {
        if (data == Double.POSITIVE_INFINITY || data == Double.NEGATIVE_INFINITY) {
            System.out.println("Double in error!");
            return "";
        }
        // new BigDecimal(double) keeps the exact binary value, so 2.675 with digit 2 is really
        // 2.67499... and gives "2.67". Here digit counts decimal places.
        BigDecimal bigDecimal1 = new BigDecimal(data);
        return String.valueOf(bigDecimal1.setScale(digit, RoundingMode.HALF_UP));

    }

    public static String double2ScientificNotation(double num, int number) {
        // "%E" gives six mantissa decimals, e.g. "1.234568E-05", with a point in every locale so it
        // can be cut and parsed below; "E-0" is shortened to "E-" so this example becomes "1.234568E-5".
        String tempStr = String.format(Locale.ROOT, "%E", num).replace("E-0", "E-");
        // The cut keeps number - 1 mantissa decimals without rounding: "1.234568E-5" with number 3
        // keeps "1.23", which is formatted below to "1.2300" and joined as "1.2300E-5".
        double tempDouble = Double.parseDouble(tempStr.substring(0, tempStr.indexOf(".") + number));
        String tempStr1 = String.format("%.4f", tempDouble);
        return tempStr1 + tempStr.substring(tempStr.indexOf("E"));
    }

    /**
     * 全角转换为半角
     *
     * @param input
     * @return
     */
    public static String toDBC(String input) {
        char[] c = input.toCharArray();
        // 12288 is the ideographic space. The range 65281 to 65374 is the full-width copy of
        // printable ASCII and is shifted down by 65248, so full-width '１' (65297) becomes '1'
        // (49).
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    /**
     * 去掉尾数四舍五入后的0
     *
     * @param s
     * @return
     */
    public static String subZeroAndDot(String s) {
        if (s == null) {
            return s;
        }
        // Only strings with a point after index 0 are trimmed: "12.500" becomes "12.5" and "3.000"
        // becomes "3", while "100" keeps its zeros.
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }



    /**
     * Only uppercase hex digits map to 0 to 15 ('B' gives 11); any other character gives -1.
     */
    public static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }


    public static double add(double v1, double v2) {
        // Double.toString gives the short decimal form, so add(0.1, 0.2) is 0.3 rather than
        // 0.30000000000000004. The sub and mul methods work the same way.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).doubleValue();
    }


    public static double sub(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2).doubleValue();
    }


    public static double mul(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }


    public static double div(double v1, double v2) {
        return div(v1, v2, 10);
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指 定精度，以后的数字四舍五入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */

    public static double div(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // A zero divisor makes divide throw ArithmeticException; with scale 2, 2 / 3 becomes 0.67.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * electricity resKohm
     */
    public static double getResKohm(double ohm) {
        return ohm / 1000;
    }


    public static boolean intToBool(int value) {
        // Only exactly 1 is true; 2 gives false.
        return value == 1;
    }


}
