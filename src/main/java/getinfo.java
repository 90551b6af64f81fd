/**
 * Reads a field written "<name>value</name>" from the gateway's reply
 *
 */
public class getinfo {

    /**
     * The text between <name> and </name> in reply, or null where reply holds no such field.
     */
    public String value(String name, String reply) {
        int start = reply.indexOf("<" + name + ">");
        if (start == -1) {
            return null;
        }
        // Skips '<', the name and '>'. For "quota" that is 5 + 2 = 7 characters.
        start += name.length() + 2;
        // The closing tag is searched for only after the opening one, so the first close that
        // follows is used.
        int end = reply.indexOf("</" + name + ">", start);
        if (end == -1) {
            return null;
        }
        return reply.substring(start, end);
    }

}
