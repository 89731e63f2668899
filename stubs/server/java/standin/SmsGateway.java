/* Stands in for the SMS gateway that sends verification codes to phones. */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writes each SMS to the stand-in's log (stdout) instead of a phone and keeps the last code per phone for testers. */
public class SmsGateway {
    private static final Map<String, String> LAST = new ConcurrentHashMap<String, String>();
    private static final Pattern CODE = Pattern.compile("\\d{6}");

    /** "Sends" text to tel: logs it and remembers the 6-digit code it carries. */
    public static void send(String tel, String text) {
        System.out.println("SMS to " + tel + ": " + text);
        Matcher m = CODE.matcher(text);
        if (m.find()) LAST.put(tel, m.group());
    }

    /** The last code sent to tel, or null. */
    public static String lastCode(String tel) {
        return LAST.get(tel);
    }
}
