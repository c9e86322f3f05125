/*
 * Stores resource paths as one constant array and, for three stage groups, lists of indices into
 * that array. Entries are referred to by position, so reordering resourcePaths changes what every
 * layout loads.
 */
package game;

/**
 * All three groups share indices 12 to 19, 28 and 32 to 35. They differ in stage files (0–2, 3–5,
 * 6–8), background data (9, 10, 11) and PNGs (20–22, 23, 24).
 */
public interface Resources {
	/** 资源 */
	public final static String[] resourcePaths = new String[] {
	/* 场景数据 */
	"/100kill/stage/s1_1.dat",//0
	"/100kill/stage/s1_2.dat",
	"/100kill/stage/s1_3.dat",
	"/100kill/stage/s2_1.dat",
	"/100kill/stage/s2_2.dat",
	"/100kill/stage/s2_3.dat",
	"/100kill/stage/s3_1.dat",
	"/100kill/stage/s3_2.dat",
	"/100kill/stage/s3_3.dat",	
	/* bg */
	"/100kill/bg/bg1.dat",//9
	"/100kill/bg/bg2.dat",
	"/L/S6.dat",
	/*主角*/
	"/100kill/role/player.dat",//12
	"/100kill/role/enemy.dat",
	"/100kill/role/enemy_0.png",
	"/100kill/role/enemy_1.pal",
	"/100kill/role/enemy_2.pal",
	/* UI */
	"/100kill/ui/font.dat",//17
	"/100kill/ui/key.dat",
	"/100kill/ui/lifebar.dat",
	/*背景图片资源[PNG]*/
	"/stage3_bg0.png",//20
	"/stage3_bg1.png",
	"/stage1_bg.png",
	"/stage4_bg_0.png",
	"/stage8_bg.png",
	"/au/sce2.mid",
	"/au/sce1.mid",
	"/au/sce4.mid",
	"/gui/u_1.png",
	"/au/6.wav",
	"/au/6.wav",
	"/au/6.wav",
	"/d/bst_7.png",
	"/d/name.png",
	"/d/dlg.dat",
	"/d/Arrow.dat" };
	/**
	 * 每组关卡用到的 resourcePaths 下标<br />
	 */
	public final static int[][] tileLayouts = new int[][] {
		{
		0, 1, 2,
		9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
		28, 32, 33, 34, 35 },
		{
		3, 4, 5,
		10, 12, 13, 14, 15, 16, 17, 18, 19,
		23,
		28, 32, 33, 34, 35 },
		{
		6, 7, 8,
		11, 12, 13, 14, 15, 16, 17, 18, 19,
		24,
		28, 32, 33, 34, 35 } };
}
