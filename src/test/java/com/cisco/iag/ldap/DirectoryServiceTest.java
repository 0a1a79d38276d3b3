/*
 * Exercises DirectoryService against an in-memory LDAP server that is started once for the whole
 * class on a free localhost port and seeded from directory.ldif on the classpath. Every test
 * reaches the server through the shared address field. Searches go through the search helper,
 * which reads all results into a list before closing its context, so later attribute reads work on
 * entries already fetched.
 */
package com.cisco.iag.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class DirectoryServiceTest {

    private static final String BASE = "dc=example,dc=com";

    private static InMemoryDirectoryServer server;
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Port 0 lets the operating system choose a free port, so parallel runs do not clash.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getByName("localhost"), 0, null));
        server = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the LDIF records are loaded.
        server.importFromLDIF(true,
                new LDIFReader(DirectoryServiceTest.class.getResourceAsStream("/directory.ldif")));
        server.startListening();
        // The real port is known only after startListening, so address must be built here and not
        // before.
        address = "localhost:" + server.getListenPort();
    }

    @AfterClass
    public static void stopServer() {
        // Passing true also closes any client connections that are still open.
        server.shutDown(true);
    }

    @Test
    public void connectsAnonymouslyOrReturnsNull() throws Exception {
        DirContext ctx = DirectoryService.connect(address);
        assertNotNull(ctx);
        ctx.close();

        // Opening and closing a socket on port 0 yields a port that nothing is listening on, so
        // connect is expected to return null rather than throw.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(DirectoryService.connect("localhost:" + closedPort));
    }

    @Test
    public void bindsWithSimpleLogonOrReturnsNull() throws Exception {
        String bindDn = "uid=reader," + BASE;
        DirContext ctx = DirectoryService.connect(address, "simple", bindDn, "secret");
        assertNotNull(ctx);
        ctx.close();

        // A wrong password must give null, the same result as an unreachable server.
        assertNull(DirectoryService.connect(address, "simple", bindDn, "wrong"));
    }

    @Test
    public void searchesTheSubtreeWithAFilter() throws Exception {
        List<String> dns = new ArrayList<>();
        for (SearchResult result : search("ou=hosts," + BASE, "(cn=web*)")) {
            dns.add(result.getNameInNamespace());
        }
        // The results are sorted because the server does not guarantee their order, and web3 under
        // ou=dmz shows the search reaches nested levels.
        Collections.sort(dns);
        assertEquals(List.of("cn=web1,ou=hosts," + BASE, "cn=web2,ou=hosts," + BASE,
                "cn=web3,ou=dmz,ou=hosts," + BASE), dns);

        // The filter has no surrounding parentheses, and getEntry is expected to answer with null.
        assertNull(DirectoryService.getEntry(DirectoryService.connect(address), BASE, "web1"));
    }

    @Test
    public void readsAllValuesOfAttributes() throws Exception {
        // get(0) assumes the seeded data has an entry with cn=web1.
        SearchResult web1 = search(BASE, "(cn=web1)").get(0);
        List<String> both = List.of("front end", "static files");
        assertEquals(both, values(DirectoryService.getMultiValAttribute(web1, "description")));

        NamingEnumeration[] byName =
                DirectoryService.getMultiValAttribute(web1, new String[] {"l", "description"});
        // Each array slot matches the attribute name at the same index in the request.
        assertEquals(List.of("Berlin"), values(byName[0]));
        assertEquals(both, values(byName[1]));
        // An attribute the entry lacks gives an empty enumeration, while the single-value reader
        // below gives "".
        assertEquals(List.of(), values(DirectoryService.getMultiValAttribute(web1, "mail")));
    }

    @Test
    public void readsTheFirstValueOfAttributes() throws Exception {
        SearchResult web1 = search(BASE, "(cn=web1)").get(0);
        assertEquals("front end", DirectoryService.getSingleValAttribute(web1, "description"));
        assertArrayEquals(new String[] {"web1", "Berlin"},
                DirectoryService.getSingleValAttribute(web1, new String[] {"cn", "l"}));
        assertEquals("", DirectoryService.getSingleValAttribute(web1, "mail"));
    }

    private static List<SearchResult> search(String base, String filter) throws Exception {
        DirContext ctx = DirectoryService.connect(address);
        List<SearchResult> results = Collections.list(DirectoryService.getEntry(ctx, base, filter));
        ctx.close();
        return results;
    }

    private static List<Object> values(NamingEnumeration values) {
        return Collections.list(values);
    }
}
