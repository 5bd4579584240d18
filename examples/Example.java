import com.adventnet.appmanager.util.Constants;
import com.me.apm.core.actions.traps.TrapHelper;

/**
 * Calls the library parts as the server does and prints what they give back.
 * Run from the repository root after the build:
 *   java -cp "target/classes:target/lib/*" -Dwebnms.rootdir=working examples/Example.java <subcommand> ...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		switch (args.length > 0 ? args[0] : "") {
		case "trap":
			trap(args[1], Boolean.parseBoolean(args[2]));
			break;
		default:
			System.out.println("Subcommands: trap <version> <true|false>");
		}
	}

	static void trap(String version, boolean status) {
		System.out.println("key=" + TrapHelper.getConfigKeyForGlobalTrapActionStatus(version));
		TrapHelper.saveTrapActionStatusInCache(version, status);
		System.out.println("v1=" + Constants.globalV1Trap + " v2=" + Constants.globalV2Trap + " v3=" + Constants.globalV3Trap);
	}
}
