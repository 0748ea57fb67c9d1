/*
 * Answers queries about providers, countries and servers by running XPath over the XML stream
 * supplied by App. The expressions expect provider elements with title and link children. Each
 * provider holds servers/srv entries whose children are name, addr, type, country, psk and port.
 * Evaluating against an InputSource reads the whole stream, so each query first calls reset to
 * open a fresh source. getServers either reads one provider's servers or lists the providers for
 * the country and collects each one's servers in turn.
 */
package com.taltato.vpnwatcher.data;

import com.taltato.vpnwatcher.App;
import com.taltato.vpnwatcher.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Parser {

    /**
     * This field is replaced on every reset, so one Parser instance must not be used from two
     * threads at once.
     */
    private InputSource xml;
    private XPath xPath = XPathFactory.newInstance().newXPath();

    /**
     * Opens a new stream from App; a query that skips this would run against an already consumed
     * source.
     */
    private void reset() throws FileNotFoundException {
        xml = new InputSource(App.get().getInputStream());
    }

    public Parser() throws FileNotFoundException {
        reset();
    }

    /**
     * The TreeSet drops duplicate country names and keeps them in sorted order, so three servers
     * in the same country yield one entry.
     */
    public Set<String> getCountries() throws XPathExpressionException, FileNotFoundException {
        reset();
        Set<String> countries = new TreeSet<String>();
        NodeList c = getCountriesNodeList();
        for (int i = 0; i < c.getLength(); i++) {
            if (c.item(i).getNodeType() == Node.ELEMENT_NODE)
                countries.add(c.item(i).getTextContent());
        }
        return countries;
    }

    public List<Provider> getProviders(String country) throws XPathExpressionException, FileNotFoundException {
        reset();
        List<Provider> providers = new ArrayList<Provider>();
        NodeList c;
        // Without a country every provider title is returned; with one, only providers that have
        // at least one server in that country.
        if (country == null) {
            c = getProvidersList();
        }
        else {
            c = getProvidersList(country);
        }
        for (int i = 0; i < c.getLength(); i++) {
            if (c.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Provider provider = new Provider();
                provider.setTitle(c.item(i).getTextContent());
                // The previous evaluation used up the stream, so a fresh source is needed before
                // the link lookup; only the first matching link is taken.
                reset();
                String link = getProviderLink(provider.getTitle()).item(0).getTextContent();
                provider.setLink(link);
                providers.add(provider);
            }
        }
        return providers;
    }

    /**
     * XPath count() yields a NUMBER result, which comes back as a Double.
     */
    public double getServersNumber() throws FileNotFoundException,
            XPathExpressionException {
        String exp = "count(//srv)";
        reset();
        return (Double) xPath.evaluate(exp, xml, XPathConstants.NUMBER);
    }

    public List<Server> getServers(String country, Provider provider) throws FileNotFoundException, XPathExpressionException {
        System.out.println("getting servers for " + country + " " + (provider == null ? null : provider.getTitle()));
        List<Server> servers = null;
        // A null provider, or one whose title equals the all-providers string from
        // Provider.getAllProviders, collects the servers of every matching provider in turn.
        if (provider == null || provider.getTitle().equals(App.get().getString(R.string.all_providers))) {
            servers = new ArrayList<Server>();
            List<Provider> providers = getProviders(country);
            for (Provider p : providers) {
                servers.addAll(getSingleProviderServers(country, p));
            }
            System.out.println("servers size: " + servers.size());
            return servers;
        }
        else
            servers = getSingleProviderServers(country, provider);

        return servers;
    }

    /**
     * Builds one Server per matching srv element and copies over the known child elements by name;
     * other children and text nodes are skipped, and a missing child leaves its field null.
     */
    private List<Server> getSingleProviderServers(String country, Provider provider) throws FileNotFoundException, XPathExpressionException {
        System.out.println("getting single provider servers for " + country + " " + provider.getTitle());
        reset();
        List<Server> servers = new ArrayList<Server>();
        NodeList c = getServersList(country, provider.getTitle());
        for (int i = 0; i < c.getLength(); i++) {
            Node n = c.item(i);
            Server server = new Server();
            server.setProvider(provider);
            NodeList children = n.getChildNodes();
            if (children != null) {
                for (int j = 0; j < children.getLength(); j++) {
                    if (children.item(j).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    if (children.item(j).getNodeName().equals("name")) {
                        server.setName(children.item(j)
                                .getTextContent());
                    }
                    else if (children.item(j).getNodeName().equals("addr")) {
                        server.setAddr(children.item(j)
                                .getTextContent());
                    }
                    else if (children.item(j).getNodeName().equals("type")) {
                        server.setType(children.item(j)
                                .getTextContent());
                    }
                    else if (children.item(j).getNodeName()
                            .equals("country")) {
                        server.setCountry(children.item(j)
                                .getTextContent());
                    }
                    else if (children.item(j).getNodeName().equals("psk")) {
                        server.setPsk(children.item(j)
                                .getTextContent());
                    }
                    else if (children.item(j).getNodeName().equals("port")) {
                        server.setPort(children.item(j)
                                .getTextContent());
                    }
                }
                servers.add(server);
            }
        }
        System.out.println("servers size: " + servers.size());

        return servers;
    }

    // Builds an XPath string literal that is safe for any quote characters in the value
    private static String literal(String value) {
        value = String.valueOf(value);
        if (!value.contains("'"))
            return "'" + value + "'";
        if (!value.contains("\""))
            return "\"" + value + "\"";
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    private NodeList getCountriesNodeList() throws XPathExpressionException {
        return (NodeList) xPath.evaluate("//country", xml, XPathConstants.NODESET);
    }

    private NodeList getProvidersList() throws XPathExpressionException {
        return (NodeList) xPath.evaluate("//provider/*[self::title]", xml, XPathConstants.NODESET);
    }

    /**
     * A provider is kept when any of its srv entries has the given country.
     */
    private NodeList getProvidersList(String country) throws XPathExpressionException {
        return (NodeList) xPath.evaluate("//provider[servers/srv/country=" + literal(country) + "]/*[self::title]", xml, XPathConstants.NODESET);
    }

    private NodeList getProviderLink(String provider) throws XPathExpressionException {
        return (NodeList) xPath.evaluate("//provider[title=" + literal(provider) + "]/*[self::link]", xml, XPathConstants.NODESET);
    }

    private NodeList getServersList(String country) throws XPathExpressionException {
        return (NodeList) xPath.evaluate("//provider/servers/srv[country=" + literal(country) + "]", xml, XPathConstants.NODESET);
    }

    /**
     * Both filters apply together: the provider title must match and each srv must carry the given
     * country.
     */
    private NodeList getServersList(String country, String provider) throws XPathExpressionException {
        return (NodeList) xPath.evaluate("//provider[title=" + literal(provider) + "]/servers/srv[country=" + literal(country) + "]", xml, XPathConstants.NODESET);
    }
}
