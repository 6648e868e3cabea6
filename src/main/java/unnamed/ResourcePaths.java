package unnamed;

public class ResourcePaths {

	/**
	 * Twenty-three PNG paths, each beginning with a slash, which Class.getResource resolves from
	 * the classpath root rather than relative to this package.
	 */
	public static final String[] resourcePaths = { "/backgrounds.png", "/divination.png", "/astronomy.png", "/herbology.png", "/potions.png",
			"/history_of_magic.png", "/house_cup.png", "/chair.png", "/hood.png", "/charms.png", "/alpha.png", "/sky.png", "/splash.png", "/logo.png",
			"/wb.png", "/font3.png", "/font3_white.png", "/aries.png", "/leo.png", "/taurus.png", "/cancer.png", "/scorpio.png", "/libra.png" };

}
