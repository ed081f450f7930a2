// Stand-in for the host platform: the export micro-service.
package kd.bos.mservice.svc.expt;

public interface IExportService {
}
