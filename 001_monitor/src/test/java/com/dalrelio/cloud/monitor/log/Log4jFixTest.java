package com.dalrelio.cloud.monitor.log;

import static org.assertj.core.api.Assertions.assertThat;

import com.dalrelio.cloud.monitor.agent.AgentTestSupport;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.logging.log4j.core.lookup.JndiLookup;
import org.junit.jupiter.api.Test;

/** The agent starts after a first lookup: the advice reaches JndiLookup also once loaded (retransformation). */
class Log4jFixTest {

	/** A naming context of the test's own: it answers every name. */
	public static class AnsweringContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// Every lookup returns "secret from " followed by the name. Every other Context method
			// returns null.
			return (Context) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> "lookup".equals(method.getName()) ? "secret from " + args[0] : null);
		}
	}

	@Test
	void jndiLookupAnswersNullOnceTheAgentRuns() {
		// Both properties are set before the first lookup, so that JndiLookup reaches the test's
		// context.
		System.setProperty("log4j2.enableJndiLookup", "true");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, AnsweringContextFactory.class.getName());
		// This first lookup loads JndiLookup before the agent exists, so the advice has to reach
		// an already loaded class.
		assertThat(new JndiLookup().lookup(null, "java:comp/env/key")).isEqualTo("secret from java:comp/env/key");

		AgentTestSupport.startAgent();

		// After the agent starts, the same lookup returns null instead of the context's answer.
		assertThat(new JndiLookup().lookup(null, "java:comp/env/key")).isNull();
	}
}
