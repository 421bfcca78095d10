package kd.bos.kcf;

/**
 * A service routed to by KCFRouter. Created through its no-argument constructor and initialized
 * with the KCF configuration; service handles one request and writes the result to the response.
 */
public interface ServiceType {

	void initialize(KCFConfig config);

	void service(ServiceContext ctx);
}
