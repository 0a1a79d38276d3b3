/*
 * Opens LDAP directory contexts through JNDI, runs subtree searches and reads attribute values
 * from the entries found. A caller gets a DirContext from connect, passes it with a base name and
 * filter to getEntry, then walks the returned enumeration of SearchResult objects and hands each
 * one to the attribute readers. Every method is static and no state is kept between calls. A
 * NamingException is printed to standard error and turned into a null result or an empty string
 * instead of being thrown, so callers must check for null.
 */
package com.cisco.iag.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class DirectoryService {
    
    /**
     * Connects without credentials, because a null logonMode means no security properties are
     * placed in the environment.
     */
    public static DirContext connect(String ldapServer) {
        return connect(ldapServer, null, null, null);
    }
    
    public static DirContext connect(String ldapServer,
                                     String logonMode,
                                     String username,
                                     String password) {
        InitialDirContext ctx = null;
        // The environment table that InitialDirContext reads; 11 is only its initial capacity.
        Hashtable env = new Hashtable(11);
        
        // JNDI loads this provider factory class by name to build the LDAP context.
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        
        /*
         * We use the "ldap" scheme with the given LDAP server name.
         */
        env.put(Context.PROVIDER_URL,
                new StringBuffer("ldap://")
                .append(ldapServer)
                .append("/")
                .toString()
                );
        
        // When a mode is given, username and password must be non-null, because Hashtable rejects
        // null values.
        if (logonMode != null) {
            // The method can be: none, simple, strong, etc.
            env.put(Context.SECURITY_AUTHENTICATION, logonMode);
            env.put(Context.SECURITY_PRINCIPAL, username);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        
        try {
            // If this throws, ctx stays null and null is returned, so check the result before
            // calling getEntry, which dereferences it.
            ctx = new InitialDirContext(env);
        } catch (NamingException ne) {
            System.err.println(new StringBuffer("Problem connecting to LDAP" +
                    " server: ")
                    .append(ne)
                    .toString()
                    );
        }
        
        return ctx;
    }
    
    public static NamingEnumeration getEntry(DirContext ctx,
                                             String baseObject,
                                             String filter) {
        NamingEnumeration ne = null;
        SearchControls searchControls = new SearchControls();
        
        // Subtree scope searches the base entry and all of its descendants, not just its direct
        // children.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
        try {
            // filter must be a full LDAP filter string, not a bare name; the
            // search covers baseObject and every entry below it.
            ne = ctx.search(baseObject, filter, searchControls);
        } catch (NamingException ne2) {
            System.err.println(new StringBuffer("Problem in LDAP search: ")
            .append(ne2)
            .toString()
            );
        }
        
        // Null when the search failed; otherwise an enumeration of SearchResult objects for the
        // attribute readers.
        return ne;
    }
    
    public static NamingEnumeration getMultiValAttribute(SearchResult result,
                                                         String attribute) {
        NamingEnumeration ne = null;
        // result must be non-null, because it is dereferenced at once.
        Attributes attributes = result.getAttributes();
        Attribute attr = attributes.get(attribute);
        if (attr == null) {
            // The entry lacks the attribute, so it is read as one with no values.
            attr = new BasicAttribute(attribute);
        }
        
        try {
            // For a missing attribute this enumerates the empty BasicAttribute, so callers get an
            // enumeration with no elements rather than null.
            ne = attr.getAll();
        } catch (NamingException ne2) {
            System.err.println(new StringBuffer("Problem getting attribute" +
                    " values: ")
                    .append(ne2)
                    .toString()
                    );
        }
        
        return ne;
    }
    
    public static NamingEnumeration[] getMultiValAttribute(SearchResult result,
                                              String[] attribute) {
        // Slot i holds the values for attribute[i]; a slot is null only if reading that attribute
        // threw.
        NamingEnumeration ne[] = new NamingEnumeration[attribute.length];
        
        for (int i = 0; i < attribute.length; i++) {
            ne[i] = getMultiValAttribute(result, attribute[i]);
        }
        
        return ne;
    }
    
    public static String getSingleValAttribute(SearchResult result,
                                               String attribute) {
        // Stays the empty string if the entry lacks the attribute or reading the value throws.
        String sValue = "";
        
        Attributes attributes = result.getAttributes();
        Attribute attr = attributes.get(attribute);
        
        try {
            if (attr != null) {
                // get() returns only the first value, so other values of a multi-valued attribute
                // are dropped here.
                sValue = attr.get().toString();
            }
        } catch (NamingException ne2) {
            System.err.println(new StringBuffer("Problem getting attribute" +
                    " value: ")
                    .append(ne2)
                    .toString()
                    );
        }
        
        //We will return the attribute as a string.
        return sValue;
    }
    
    public static String[] getSingleValAttribute(SearchResult result,
                                                 String[] attribute) {
        // Results line up with the names; for example, {"cn", "mail"} on an entry without mail
        // gives the cn value followed by "".
        String[] sValue = new String[attribute.length];
        
        for (int i = 0; i < attribute.length; i++) {
            sValue[i] = getSingleValAttribute(result, attribute[i]);
        }
        
        return sValue;
    }
    
}
