package fi.cyravan.alaudacore.api;

import java.security.SecureRandom;
import java.util.Random;

public class StringUtil {

    /**
     * Generate a random digit string of `length`, e.g. randomDigitString(12) -> 129577317930
     * @param length Length of string to be generated
     * @return A random digit string of `length`
     */
    public static String randomDigitString(int length) {
        StringBuilder ret = new StringBuilder();
        SecureRandom rand = new SecureRandom();
        for(int n=0;n<length;n++) {
            ret.append(rand.nextInt(10));
        }
        return ret.toString();
    }

    /**
     * Each char comes from codes 32 to 127, e.g. nextInt(96)=0 gives ' ' and 95 gives code 127.
     */
    public static String randomString(int length) {
        Random random = new SecureRandom();
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int randomNum = random.nextInt(96) + 32;
            char randomChar = (char) randomNum;
            ret.append(randomChar);
        }

        return ret.toString();
    }

    public static String repeat(String str, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<times; i++) {
            sb.append(str);
        }
        return sb.toString();
    }
}
