package dortanix.updater;

/** The virtual app that this process runs, named by the launch property app_name. */
public class JWApp {
	private final String name;

	private JWApp(String name) {
		this.name = name;
	}

	/** @return this process's app, or null when the launch properties name none */
	public static JWApp getMyVirtualApp() {
		String name = JWLaunchProperties.getProperty("app_name");
		return name == null ? null : new JWApp(name);
	}

	public String getUserVisibleName() {
		return name;
	}
}
