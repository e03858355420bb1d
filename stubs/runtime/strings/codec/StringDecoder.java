// Stand-in for the runtime of the tool that hid the app's strings. It decodes nothing:
// each id gives back its own decimal text, a stable name of its own.
package runtime.strings.codec;

public class StringDecoder {

    public static String decode(long id) {
        return String.valueOf(id);
    }
}
