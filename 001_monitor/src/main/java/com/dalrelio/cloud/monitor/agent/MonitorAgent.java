/*
 * Installs the bytecode advice of every plugin found through ServiceLoader into the running JVM,
 * once per JVM. For each plugin that is not filtered out, each of its intercept points adds a type
 * rule to one shared AgentBuilder. A type matches when its description satisfies the point's type
 * matcher and all of the plugin's witness classes can be found as resources in its class loader.
 * On a match, the plugin's advice class is woven around the methods the point selects. A plugin
 * that throws while being read is skipped without affecting the others.
 */
package com.dalrelio.cloud.monitor.agent;

import com.dalrelio.cloud.monitor.core.agent.plugin.IPlugin;
import com.dalrelio.cloud.monitor.core.agent.plugin.InterceptPoint;
import com.dalrelio.cloud.monitor.core.logging.Log;
import com.dalrelio.cloud.monitor.core.logging.dialect.console.ConsoleLogFactory;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.utility.JavaModule;

/**
 * 安装所有插件的Advice, 每个JVM一次
 */
public class MonitorAgent {

	private static final Log logger = ConsoleLogFactory.get(MonitorAgent.class);

	/**
	 * Guards startAgent so that only the first call installs anything; later or concurrent calls
	 * return at once.
	 */
	private static final AtomicBoolean started = new AtomicBoolean(false);

	public static void startAgent() {
		if (!started.compareAndSet(false, true)) {
			return;
		}
		// Retransformation may not add fields or methods, so class format changes are disabled to
		// allow advice on classes that are already loaded. Failed enhancements are only logged.
		AgentBuilder agentBuilder = new AgentBuilder.Default()
				.disableClassFormatChanges()
				.with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
				.with(new AgentBuilder.Listener.Adapter() {
					@Override
					public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
						logger.error("enhance " + typeName + " failed: " + throwable);
					}
				});

		Iterator<IPlugin> plugins = ServiceLoader.load(IPlugin.class, MonitorAgent.class.getClassLoader()).iterator();
		while (plugins.hasNext()) {
			// Stays empty when plugins.next() itself fails, so the log line then shows a blank
			// name.
			String name = "";
			try {
				IPlugin plugin = plugins.next();
				name = plugin.name();
				// A plugin whose filter() returns true is skipped without being logged.
				if (plugin.filter()) {
					continue;
				}
				// The rules go onto a local copy first, so a plugin that fails halfway through its
				// points adds none of them to agentBuilder.
				AgentBuilder pluginBuilder = agentBuilder;
				for (InterceptPoint point : plugin.buildInterceptPoint()) {
					pluginBuilder = pluginBuilder.type(witnessed(point.buildTypesMatcher(), plugin.witnessClasses()))
							.transform(adviceOn(plugin.adviceClass(), point.buildMethodsMatcher()));
				}
				agentBuilder = pluginBuilder;
				logger.info("plugin " + name + " loaded");
			} catch (NoClassDefFoundError e) {
				logger.info("plugin " + name + " skipped, the application does not have " + e.getMessage());
			} catch (Throwable e) {
				logger.error("plugin " + name + " skipped: " + e);
			}
		}
		// ByteBuddyAgent.install() attaches an Instrumentation to the current JVM, and only then
		// do the collected rules take effect.
		agentBuilder.installOn(ByteBuddyAgent.install());
	}

	/**
	 * 先匹配类型, 再在其类加载器中查找见证类
	 */
	private static AgentBuilder.RawMatcher witnessed(final ElementMatcher<TypeDescription> types, final String[] witnessClasses) {
		return (type, classLoader, module, classBeingRedefined, protectionDomain) -> {
			if (!types.matches(type)) {
				return false;
			}
			// With an empty witness list, the type matcher alone decides.
			for (String witnessClass : witnessClasses) {
				String resource = witnessClass.replace('.', '/') + ".class";
				// A null loader stands for the bootstrap loader, so the lookup falls back to the
				// system class loader's resources.
				if ((classLoader == null ? ClassLoader.getSystemResource(resource) : classLoader.getResource(resource)) == null) {
					return false;
				}
			}
			return true;
		};
	}

	private static AgentBuilder.Transformer adviceOn(final Class<?> adviceClass, final ElementMatcher<MethodDescription> methods) {
		return (DynamicType.Builder<?> builder, TypeDescription type, ClassLoader classLoader, JavaModule module, java.security.ProtectionDomain domain) ->
				builder.visit(Advice.to(adviceClass).on(methods));
	}
}
