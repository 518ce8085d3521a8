/*
 * Greets the name parameter in plain text and keeps a visit count in the caller's session,
 * handling POST exactly as GET.
 */
package belvinor.example.http;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Greets the name parameter, from a GET query or a POST form, and counts the visits of the
 * session.
 */
public class HelloServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // true creates a session on the first visit, so the count has somewhere to be stored.
        HttpSession session = req.getSession(true);
        Integer count = (Integer) session.getValue("count");
        // With no stored count this starts at 1; otherwise it grows by one, so a third visit
        // prints "Visit 3.".
        count = Integer.valueOf(count == null ? 1 : count.intValue() + 1);
        session.putValue("count", count);
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        // An absent name parameter prints as "Hello, null!".
        out.println("Hello, " + req.getParameter("name") + "! Visit " + count + ".");
        out.close();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
