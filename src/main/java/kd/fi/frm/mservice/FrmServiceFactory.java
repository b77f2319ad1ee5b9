/*
 * Resolves service implementations by interface. A static registry maps each interface's simple
 * name to an implementation class name, and typed lookups first consult a per-thread instance map
 * before falling back to the registry and TypesContainer. Entries are registered once in the
 * static initializer, and putService can add or replace them later.
 */
package kd.fi.frm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.fi.frm.mservice.snapshot.IReconConfigCheckService;
import kd.fi.frm.mservice.snapshot.ISnapshotDAO;
import kd.fi.frm.mservice.snapshot.ISnapshotService;
import kd.fi.frm.mservice.snapshot.ReconConfigCheckServiceImpl;
import kd.fi.frm.mservice.snapshot.SnapshotDAO;
import kd.fi.frm.mservice.snapshot.SnapshotServiceImpl;

public class FrmServiceFactory {
	/**
	 * Keyed by simple name only, so two interfaces that share a simple name in different packages
	 * would share one entry.
	 */
	private static final Map<String, String> serviceMap;
	private static final ThreadLocal<Map<String, Object>> serviceInstanceMap;

	static {
		// 注册业务
		serviceMap = new HashMap<>();
		serviceMap.put(ISnapshotDAO.class.getSimpleName(), SnapshotDAO.class.getName());
		serviceMap.put(ISnapshotService.class.getSimpleName(), SnapshotServiceImpl.class.getName());
		serviceMap.put(IReconConfigCheckService.class.getSimpleName(), ReconConfigCheckServiceImpl.class.getName());
		// 线程级业务实例缓存
		serviceInstanceMap = new ThreadLocal<>();
	}

	public static <T> T getService(Class<T> clazz) {
		String key = clazz.getSimpleName();
		return serviceInstanceMap.get() != null && serviceInstanceMap.get().containsKey(key)
				? (T) serviceInstanceMap.get().get(key)
				: (T) getService(key);
	}

	/**
	 * HashMap.put replaces any existing mapping, so a later call overrides the built-in
	 * implementation registered for that name.
	 */
	public static void putService(String serviceName, String serviceImpl) {
		serviceMap.put(serviceName, serviceImpl);
	}

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		if (className == null) {
			String appName = Instance.getAppName();
			throw new RuntimeException(
					String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "FrmServiceFactory_0",
							"fi-frm-servicehelper"), serviceName, appName));
		}

		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
