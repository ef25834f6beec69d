package start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric and plays the Dart side from standard input.
 * Each line is a method name, then optionally its arguments as JSON; each answer is printed as
 * one line: "success VALUE", "error CODE MESSAGE DETAILS" or "notImplemented".
 */
public class Start {

    public static void main(String[] args) {
        // Robolectric needs a test runner, so the console runs as a JUnit test.
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Failure traces go to standard error, keeping standard output to answers only. The exit
        // code is 1 when the session failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app inside a test runner, so the console is a test of one method. */
    @RunWith(RobolectricTestRunner.class)
    public static class Console {

        @Test
        public void run() throws Exception {
            AppHost host = AppHost.launch();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            // The session ends at the end of input.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // The method is the text before the first space. A line with no space sends null
                // arguments.
                int space = line.indexOf(' ');
                String method = space < 0 ? line : line.substring(0, space);
                // Text that is not valid JSON throws, which fails the test and ends the whole
                // session.
                Object arguments = space < 0 ? null : fromJson(new JSONTokener(line.substring(space + 1)).nextValue());
                System.out.println(host.call(method, arguments));
                // Flushed so a program reading from a pipe sees each answer as soon as it is
                // given.
                System.out.flush();
            }
        }

        /** JSON objects become Maps, arrays Lists, as Dart's codec hands them over. */
        private static Object fromJson(Object value) throws Exception {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                // A HashMap does not keep the JSON key order.
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, fromJson(object.get(key)));
                }
                return map;
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJson(array.get(i)));
                }
                return list;
            }
            // JSONObject.NULL becomes Java null, as Dart's null arrives. Strings, numbers and
            // booleans pass as org.json parsed them.
            return value == JSONObject.NULL ? null : value;
        }
    }
}
