/*
 * The stand-in program: starts the stand-ins of stubs/ on loopback, on the ports given as
 * arguments, and runs until stopped. Arguments: the stats server's port (default 8086), the admin
 * server's port (default 8095) and the WCP endpoint's port (default 8096).
 */
package standin;

public class StandIns {

    public static void main(String[] args) throws Exception {
        int statsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        int adminPort = args.length > 1 ? Integer.parseInt(args[1]) : 8095;
        int wcpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8096;
        StatsServerStandIn stats = new StatsServerStandIn(statsPort);
        System.out.println("stats server stand-in on 127.0.0.1:" + stats.getPort() + " (POST /api/stats, GET /api/stats?database=NAME)");
        AdminServerStandIn admin = new AdminServerStandIn(adminPort, "127.0.0.1");
        System.out.println("admin server stand-in on 127.0.0.1:" + admin.getPort() + " (POST /getseedsforapi.do, POST /getapiaccesstoken.do)");
        WCPServerStandIn wcp = new WCPServerStandIn(wcpPort, admin);
        System.out.println("WMS server WCP endpoint stand-in on ws://127.0.0.1:" + wcp.getPort() + " (servlets standin/echo, standin/delay, standin/push; callback engine scn/registerservicecb, standin/dispatchservicecb)");
    }
}
