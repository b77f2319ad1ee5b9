/*
 * Checks the service factory. A registered interface should resolve to one shared instance,
 * whether it is asked for by class or by simple name. A name's mapping can be replaced at run
 * time. An unknown name should raise a RuntimeException.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.fi.frm.mservice.snapshot.ISnapshotDAO;
import kd.fi.frm.mservice.snapshot.ISnapshotService;
import kd.fi.frm.mservice.snapshot.ReconConfigCheckServiceImpl;
import kd.fi.frm.mservice.snapshot.SnapshotDAO;
import kd.fi.frm.mservice.snapshot.SnapshotServiceImpl;

class FrmServiceFactoryTest {

    @Test
    void registeredServicesAreOneInstanceEach() {
        ISnapshotService service = FrmServiceFactory.getService(ISnapshotService.class);
        assertInstanceOf(SnapshotServiceImpl.class, service);
        // A second lookup must return the very same object, not a new instance.
        assertSame(service, FrmServiceFactory.getService(ISnapshotService.class));
        assertInstanceOf(SnapshotDAO.class, FrmServiceFactory.getService("ISnapshotDAO"));
        // The lookup by the string name and the lookup by the interface class are expected to give
        // the same instance.
        assertSame(FrmServiceFactory.getService("ISnapshotDAO"), FrmServiceFactory.getService(ISnapshotDAO.class));
    }

    @Test
    void putServiceReplacesAMapping() {
        FrmServiceFactory.putService("IFactoryTestService", SnapshotDAO.class.getName());
        assertInstanceOf(SnapshotDAO.class, FrmServiceFactory.getService("IFactoryTestService"));
        // Remapping the same name must yield the new class, so the earlier instance may not still
        // be served under that name.
        FrmServiceFactory.putService("IFactoryTestService", ReconConfigCheckServiceImpl.class.getName());
        assertInstanceOf(ReconConfigCheckServiceImpl.class, FrmServiceFactory.getService("IFactoryTestService"));
    }

    @Test
    void unknownServiceNamesServiceAndApp() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> FrmServiceFactory.getService("IUnknownService"));
        // The message names the unknown service and the app "fi-frm".
        assertEquals("IUnknownService对应的服务实现在fi-frm未找到", e.getMessage());
    }
}
