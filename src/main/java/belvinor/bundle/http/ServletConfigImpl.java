/*
 * Gives a registered servlet its context and the init parameters from the dictionary passed at
 * registration. A null dictionary becomes an empty table, so lookups return null and the names
 * enumeration is empty.
 */
package belvinor.bundle.http;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletConfigImpl
        implements ServletConfig {

    private ServletContext context;
    private Dictionary initparams;

    ServletConfigImpl(ServletContext servletcontext, Dictionary dictionary) {
        context = servletcontext;
        if (dictionary != null) {
            initparams = dictionary;
        } else {
            initparams = new Hashtable();
        }
    }

    public ServletContext getServletContext() {
        return context;
    }

    public String getInitParameter(String name) {
        return (String) initparams.get(name);
    }

    public Enumeration getInitParameterNames() {
        return initparams.keys();
    }
}
