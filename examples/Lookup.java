import java.util.Arrays;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import com.cisco.iag.ldap.DirectoryService;

/**
 * Prints the DN and the first value of each named attribute for every entry found.
 * Usage: java -cp target/classes examples/Lookup.java HOST:PORT BASE FILTER ATTR...
 */
public class Lookup {

    public static void main(String[] args) throws Exception {
        DirContext ctx = DirectoryService.connect(args[0]);
        if (ctx == null) {
            System.exit(1);
        }
        NamingEnumeration entries = DirectoryService.getEntry(ctx, args[1], args[2]);
        if (entries == null) {
            System.exit(1);
        }
        String[] attributes = Arrays.copyOfRange(args, 3, args.length);
        while (entries.hasMore()) {
            SearchResult entry = (SearchResult) entries.next();
            System.out.println(entry.getNameInNamespace() + "\t"
                    + String.join("\t", DirectoryService.getSingleValAttribute(entry, attributes)));
        }
        ctx.close();
    }
}
