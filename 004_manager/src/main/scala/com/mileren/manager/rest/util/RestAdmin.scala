package com.mileren.manager.rest.util

import java.util.Properties
import java.util.concurrent.{ScheduledThreadPoolExecutor, TimeUnit}

import com.mileren.grid.security.interceptor.ProxySecurityInterceptor
import com.mileren.internal.client.spaceproxy.{ISpaceProxy, SpaceProxyImpl}
import com.mileren.jdbc.GSConnection
import com.mileren.proxy_pool.{SpaceProxyPool, SpaceProxyPoolFactory}
import com.mileren.security.authorities.Privilege
import com.mileren.security.service.SecuredService
import com.j_spaces.core.IJSpace
import com.j_spaces.jdbc.driver.GConnection
import com.j_spaces.kernel.JSpaceUtilities
import grizzled.slf4j.Logger
import org.ralrario.admin.internal.admin.DefaultAdmin

class RestAdmin extends DefaultAdmin(false, false) {
	val logger = Logger(getClass)
	private val pool = new SpaceProxyPool(new SpaceProxyPoolFactoryImpl())

	startStatisticsMonitor()
	if (System.getProperty("com.gs.admin.with-stats-history") == null ||
		System.getProperty("com.gs.admin.with-stats-history").toLowerCase == "false") {
		setStatisticsHistorySize(0)
	}
	if ("true" == System.getProperty("com.gs.admin.discover-un-managed-spaces")) {
		getDiscoveryService.discoverUnmanagedSpaces()
	}

	/* Thread to take care of housekeeping on spaceProxyPool */
	val evictionExecutor = new ScheduledThreadPoolExecutor(1)

	override def close() {
		super.close()
		evictionExecutor.shutdown()
	}

	val evictTask: Runnable = new Runnable {
		def run() {
			pool.evict()
		}
	}
	evictionExecutor.scheduleAtFixedRate(evictTask, pool.getExpirationTime, pool.getExpirationTime, TimeUnit.MILLISECONDS)

	def getPool(): SpaceProxyPool = {
		pool
	}

	override def login(service: SecuredService) {
		if (service.isServiceSecured && !(service.isInstanceOf[ISpaceProxy])) try {
			val field = service.getClass.getSuperclass.getSuperclass.getDeclaredField("securityInterceptor")
			field.setAccessible(true)
			field.set(service, new ProxySecurityInterceptor("rest_server") {
				def isGranted(privilege: Privilege): Boolean = {
					return true
				}
			})
		}
		catch {
			case e: NoSuchFieldException => {
				getAdminLogger.error("Failed to access service " + service, e)
			}
			case e: IllegalAccessException => {
				getAdminLogger.error("Failed to access service " + service, e)
			}
		}
	}

	/**
	 * Factory to be used inside SpaceProxyPool, to create a new clone connection for the pool
	 */
	private class SpaceProxyPoolFactoryImpl extends SpaceProxyPoolFactory {
		override def createClonedProxy(space: IJSpace, props: Properties): GConnection = {
			val jdbcDriverV3Enabled = JSpaceUtilities.isJdbcDriverV3Enabled
			val spaceProxy = space.getDirectProxy.asInstanceOf[SpaceProxyImpl].cloneProxy()
			if (jdbcDriverV3Enabled)
				GSConnection.getInstance(spaceProxy, props).asInstanceOf[GConnection]
			else
				GConnection.getInstance(spaceProxy, props)
		}
	}

}
