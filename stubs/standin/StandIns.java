/*
 * The stand-in program: starts the stand-ins of stubs/ on loopback, on the ports given as
 * arguments, and runs until stopped. Arguments: the stats server's port (default 8086).
 */
package standin;

public class StandIns {

    public static void main(String[] args) throws Exception {
        int statsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        StatsServerStandIn stats = new StatsServerStandIn(statsPort);
        System.out.println("stats server stand-in on 127.0.0.1:" + stats.getPort() + " (POST /api/stats, GET /api/stats?database=NAME)");
    }
}
