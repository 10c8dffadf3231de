/*
 * Base class for web tests that load the real Spring XML over an in-memory H2 database. The static
 * block sets jdbc.url before SpringRunner builds the context, and the started flag runs the system
 * startup listener once per JVM against the injected mock servlet context. Before each test a
 * fresh MockMvc is built with the Shiro filter, and signIn logs in as superAdmin and hands back
 * the session that carries the login.
 */
package com.taldelor.smartforms;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.taldelor.smartforms.webload.SystemInitServlet;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The real Spring XML over an in-memory H2 (the Oracle stand-in), started as web.xml starts it,
 * with MockMvc going through the Shiro filter.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class SpringWebTestBase {

	static {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so data
		// persists across tests in the same JVM; INIT runs the init script when a connection
		// opens.
		System.setProperty("jdbc.url", "jdbc:h2:mem:smartforms;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=KEY,VALUE;"
				+ "DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:h2-oracle-init.sql'");
	}

	/**
	 * Static so startup runs once even though JUnit creates a new test instance for each test
	 * method.
	 */
	private static boolean started;

	@Autowired
	protected WebApplicationContext wac;

	@Autowired
	protected MockServletContext servletContext;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		if (!started) {
			// Runs the same startup code the container runs from web.xml, but only on the first
			// test.
			new SystemInitServlet().contextInitialized(new ServletContextEvent(servletContext));
			started = true;
		}
		// Adding the shiroFilter bean makes requests pass through Shiro, so login and
		// session-based access checks apply as in the real application.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("shiroFilter", Filter.class))
				.defaultResponseCharacterEncoding(java.nio.charset.StandardCharsets.UTF_8).build();
	}

	/** signs in as superAdmin through UserController and returns the session */
	protected MockHttpSession signIn() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The login response is not checked; the session object now holds whatever login state the
		// controller stored.
		mvc.perform(post("/console/user/login.xsp").session(session).param("username", "superAdmin").param("password", "password"));
		return session;
	}
}
