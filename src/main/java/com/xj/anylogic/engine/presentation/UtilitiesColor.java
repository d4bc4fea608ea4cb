package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.Utils;

import java.awt.Color;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class which contains a large set of predefined standard colors used by presentation objects and
 * the constants used to uniquely identify those colors.
 * 
 */
public final class UtilitiesColor {

	/**
	 * The number of predefined standard colors in this class.
	 */
	public static final int MAX_COLORS = 140;

	/** The color antiqueWhite (approximately 250, 235, 215). */
	public static final java.awt.Color antiqueWhite = Color.decode("#FAEBD7");
	
	/** The color antiqueWhite (approximately 250, 235, 215). */
	public static final java.awt.Color ANTIQUE_WHITE = antiqueWhite;
	
	/** The color aqua (approximately 0, 255, 255). */
	public static final java.awt.Color aqua = Color.decode("#00FFFF");

	/** The color aqua (approximately 0, 255, 255). */
	public static final java.awt.Color AQUA = aqua;
	
	/** The color aquamarine (approximately 127, 255, 212). */
	public static final java.awt.Color aquamarine = Color.decode("#7FFFD4");
	
	/** The color aquamarine (approximately 127, 255, 212). */
	public static final java.awt.Color AQUAMARINE = aquamarine;
	
	/** The color azure (approximately 240, 255, 255). */
	public static final java.awt.Color azure = Color.decode("#F0FFFF");
	
	/** The color azure (approximately 240, 255, 255). */
	public static final java.awt.Color AZURE = azure;
	
	/** The color beige (approximately 245, 245, 220). */
	public static final java.awt.Color beige = Color.decode("#F5F5DC");
	
	/** The color beige (approximately 245, 245, 220). */
	public static final java.awt.Color BEIGE = beige;
	
	/** The color bisque (approximately 255, 228, 196). */
	public static final java.awt.Color bisque = Color.decode("#FFE4C4");
	
	/** The color bisque (approximately 255, 228, 196). */
	public static final java.awt.Color BISQUE = bisque;
	
	/** The color black (0, 0, 0). */
	public static final java.awt.Color black = Color.decode("#000000");
	
	/** The color black (0, 0, 0). */
	public static final java.awt.Color BLACK = black;
	
	/** The color blanchedAlmond (approximately 255, 235, 205). */
	public static final java.awt.Color blanchedAlmond = Color.decode("#FFEBCD");
	
	/** The color blanchedAlmond (approximately 255, 235, 205). */
	public static final java.awt.Color BLANCHED_ALMOND = blanchedAlmond;
	
	/** The color blue (0, 0, 255). */
	public static final java.awt.Color blue = Color.decode("#0000FF");
	
	/** The color blue (0, 0, 255). */
	public static final java.awt.Color BLUE = blue;
	
	/** The color blueViolet (approximately 138, 43, 226). */
	public static final java.awt.Color blueViolet = Color.decode("#8A2BE2");
	
	/** The color blueViolet (approximately 138, 43, 226). */
	public static final java.awt.Color BLUE_VIOLET = blueViolet;
	
	/** The color brown (approximately 165, 42, 42). */
	public static final java.awt.Color brown = Color.decode("#A52A2A");
	
	/** The color brown (approximately 165, 42, 42). */
	public static final java.awt.Color BROWN = brown;
	
	/** The color burlyWood (approximately 222, 184, 135). */
	public static final java.awt.Color burlyWood = Color.decode("#DEB887");
	
	/** The color burlyWood (approximately 222, 184, 135). */
	public static final java.awt.Color BURLY_WOOD = burlyWood;

	/** The color cadetBlue (approximately 95, 158, 160). */
	public static final java.awt.Color cadetBlue = Color.decode("#5F9EA0");
	
	/** The color cadetBlue (approximately 95, 158, 160). */
	public static final java.awt.Color CADET_BLUE = cadetBlue;
	
	/** The color chartreuse (approximately 127, 255, 0). */
	public static final java.awt.Color chartreuse = Color.decode("#7FFF00");
	
	/** The color chartreuse (approximately 127, 255, 0). */
	public static final java.awt.Color CHARTREUSE = chartreuse;
	
	/** The color chocolate (approximately 210, 105, 30). */
	public static final java.awt.Color chocolate = Color.decode("#D2691E");
	
	/** The color chocolate (approximately 210, 105, 30). */
	public static final java.awt.Color CHOCOLATE = chocolate;
	
	/** The color coral (approximately 255, 127, 80). */
	public static final java.awt.Color coral = Color.decode("#FF7F50");
	
	/** The color coral (approximately 255, 127, 80). */
	public static final java.awt.Color CORAL = coral;
	
	/** The color cornflowerBlue (approximately 100, 149, 237). */
	public static final java.awt.Color cornflowerBlue = Color.decode("#6495ED");
	
	/** The color cornflowerBlue (approximately 100, 149, 237). */
	public static final java.awt.Color CORNFLOWER_BLUE = cornflowerBlue;
	
	/** The color cornsilk (approximately 255, 248, 220). */
	public static final java.awt.Color cornsilk = Color.decode("#FFF8DC");
	
	/** The color cornsilk (approximately 255, 248, 220). */
	public static final java.awt.Color CORNSILK = cornsilk;
	
	/** The color crimson (approximately 220, 20, 60). */
	public static final java.awt.Color crimson = Color.decode("#DC143C");
	
	/** The color crimson (approximately 220, 20, 60). */
	public static final java.awt.Color CRIMSON = crimson;
	
	/** The color cyan (approximately 0, 255, 255). */
	public static final java.awt.Color cyan = Color.decode("#00FFFF");
	
	/** The color cyan (approximately 0, 255, 255). */
	public static final java.awt.Color CYAN = cyan;
	
	/** The color darkBlue (0, 0, 139). */
	public static final java.awt.Color darkBlue = Color.decode("#00008B");
	
	/** The color darkBlue (0, 0, 139). */
	public static final java.awt.Color DARK_BLUE = darkBlue;
	
	/** The color darkCyan (0, 139, 139). */
	public static final java.awt.Color darkCyan = Color.decode("#008B8B");
	
	/** The color darkCyan (0, 139, 139). */
	public static final java.awt.Color DARK_CYAN = darkCyan;
	
	/** The color darkGoldenRod (approximately 184, 134, 11). */
	public static final java.awt.Color darkGoldenRod = Color.decode("#B8860B");
	
	/** The color darkGoldenRod (approximately 184, 134, 11). */
	public static final java.awt.Color DARK_GOLDENROD = darkGoldenRod;
	
	/** The color darkGray (64, 64, 64). */
	public static final java.awt.Color darkGray = Color.decode("#404040");
	
	/** The color darkGray (64, 64, 64). */
	public static final java.awt.Color DARK_GRAY = darkGray;
	
	/** The color darkGreen (0, 100, 0). */
	public static final java.awt.Color darkGreen = Color.decode("#006400");
	
	/** The color darkGreen (0, 100, 0). */
	public static final java.awt.Color DARK_GREEN = darkGreen;
	
	/** The color darkKhaki (approximately 189, 183, 107). */
	public static final java.awt.Color darkKhaki = Color.decode("#BDB76B");
	
	/** The color darkKhaki (approximately 189, 183, 107). */
	public static final java.awt.Color DARK_KHAKI = darkKhaki;
	
	/** The color darkMagenta (approximately 139, 0, 139). */
	public static final java.awt.Color darkMagenta = Color.decode("#8B008B");
	
	/** The color darkMagenta (approximately 139, 0, 139). */
	public static final java.awt.Color DARK_MAGENTA = darkMagenta;
	
	/** The color darkOliveGreen (approximately 85, 107, 47). */
	public static final java.awt.Color darkOliveGreen = Color.decode("#556B2F");
	
	/** The color darkOliveGreen (approximately 85, 107, 47). */
	public static final java.awt.Color DARK_OLIVE_GREEN = darkOliveGreen;
	
	/** The color darkOrange (approximately 255, 140, 0). */
	public static final java.awt.Color darkOrange = Color.decode("#FF8C00");
	
	/** The color darkOrange (approximately 255, 140, 0). */
	public static final java.awt.Color DARK_ORANGE = darkOrange;
	
	/** The color darkOrchid (approximately 153, 50, 204). */
	public static final java.awt.Color darkOrchid = Color.decode("#9932CC");
	
	/** The color darkOrchid (approximately 153, 50, 204). */
	public static final java.awt.Color DARK_ORCHID = darkOrchid;
	
	/** The color darkRed (approximately 139, 0, 0). */
	public static final java.awt.Color darkRed = Color.decode("#8B0000");
	
	/** The color darkRed (approximately 139, 0, 0). */
	public static final java.awt.Color DARK_RED = darkRed;
	
	/** The color darkSalmon (approximately 233, 150, 122). */
	public static final java.awt.Color darkSalmon = Color.decode("#E9967A");
	
	/** The color darkSalmon (approximately 233, 150, 122). */
	public static final java.awt.Color DARK_SALMON = darkSalmon;
	
	/** The color darkSeaGreen (approximately 143, 188, 143). */
	public static final java.awt.Color darkSeaGreen = Color.decode("#8FBC8F");
	
	/** The color darkSeaGreen (approximately 143, 188, 143). */
	public static final java.awt.Color DARK_SEA_GREEN = darkSeaGreen;
	
	/** The color darkSlateBlue (approximately 72, 61, 139). */
	public static final java.awt.Color darkSlateBlue = Color.decode("#483D8B");
	
	/** The color darkSlateBlue (approximately 72, 61, 139). */
	public static final java.awt.Color DARK_SLATE_BLUE = darkSlateBlue;
	
	/** The color darkSlateGray (approximately 47, 79, 79). */
	public static final java.awt.Color darkSlateGray = Color.decode("#2F4F4F");
	
	/** The color darkSlateGray (approximately 47, 79, 79). */
	public static final java.awt.Color DARK_SLATE_GRAY = darkSlateGray;
	
	/** The color darkTurquoise (approximately 0, 206, 209). */
	public static final java.awt.Color darkTurquoise = Color.decode("#00CED1");
	
	/** The color darkTurquoise (approximately 0, 206, 209). */
	public static final java.awt.Color DARK_TURQUOISE = darkTurquoise;
	
	/** The color darkViolet (approximately 148, 0, 211). */
	public static final java.awt.Color darkViolet = Color.decode("#9400D3");
	
	/** The color darkViolet (approximately 148, 0, 211). */
	public static final java.awt.Color DARK_VIOLET = darkViolet;
	
	/** The color deepPink (approximately 255, 20, 147). */
	public static final java.awt.Color deepPink = Color.decode("#FF1493");
	
	/** The color deepPink (approximately 255, 20, 147). */
	public static final java.awt.Color DEEP_PINK = deepPink;
	
	/** The color deepSkyBlue (approximately 0, 191, 255). */
	public static final java.awt.Color deepSkyBlue = Color.decode("#00BFFF");
	
	/** The color deepSkyBlue (approximately 0, 191, 255). */
	public static final java.awt.Color DEEP_SKY_BLUE = deepSkyBlue;
	
	/** The color dimGray (approximately 105, 105, 105). */
	public static final java.awt.Color dimGray = Color.decode("#696969");
	
	/** The color dimGray (approximately 105, 105, 105). */
	public static final java.awt.Color DIM_GRAY = dimGray;
	
	/** The color dodgerBlue (approximately 30, 144, 255). */
	public static final java.awt.Color dodgerBlue = Color.decode("#1E90FF");
	
	/** The color dodgerBlue (approximately 30, 144, 255). */
	public static final java.awt.Color DODGER_BLUE = dodgerBlue;
	
	/** The color feldspar (approximately 209, 146, 117). */
	public static final java.awt.Color feldspar = Color.decode("#D19275");
	
	/** The color feldspar (approximately 209, 146, 117). */
	public static final java.awt.Color FELDSPAR = feldspar;
	
	/** The color fireBrick (approximately 178, 34, 34). */
	public static final java.awt.Color fireBrick = Color.decode("#B22222");
	
	/** The color fireBrick (approximately 178, 34, 34). */
	public static final java.awt.Color FIRE_BRICK = fireBrick;
	
	/** The color floralWhite (approximately 255, 250, 240). */
	public static final java.awt.Color floralWhite = Color.decode("#FFFAF0");
	
	/** The color floralWhite (approximately 255, 250, 240). */
	public static final java.awt.Color FLORAL_WHITE = floralWhite;
	
	/** The color forestGreen (approximately 34, 139, 34). */
	public static final java.awt.Color forestGreen = Color.decode("#228B22");
	
	/** The color forestGreen (approximately 34, 139, 34). */
	public static final java.awt.Color FOREST_GREEN = forestGreen;
	
	/** The color fuchsia (255, 0, 255). */
	public static final java.awt.Color fuchsia = Color.decode("#FF00FF");
	
	/** The color fuchsia (255, 0, 255). */
	public static final java.awt.Color FUCHSIA = fuchsia;
	
	/** The color gainsboro (approximately 220, 220, 220). */
	public static final java.awt.Color gainsboro = Color.decode("#DCDCDC");
	
	/** The color gainsboro (approximately 220, 220, 220). */
	public static final java.awt.Color GAINSBORO = gainsboro;
	
	/** The color ghostWhite (approximately 248, 248, 255). */
	public static final java.awt.Color ghostWhite = Color.decode("#F8F8FF");
	
	/** The color ghostWhite (approximately 248, 248, 255). */
	public static final java.awt.Color GHOST_WHITE = ghostWhite;
	
	/** The color gold (approximately 255, 215, 0). */
	public static final java.awt.Color gold = Color.decode("#FFD700");
	
	/** The color gold (approximately 255, 215, 0). */
	public static final java.awt.Color GOLD = gold;
	
	/** The color goldenRod (approximately 218, 165, 32). */
	public static final java.awt.Color goldenRod = Color.decode("#DAA520");
	
	/** The color goldenRod (approximately 218, 165, 32). */
	public static final java.awt.Color GOLDEN_ROD = goldenRod;
	
	/** The color gray (approximately 128, 128, 128). */
	public static final java.awt.Color gray = Color.decode("#808080");
	
	/** The color gray (approximately 128, 128, 128). */
	public static final java.awt.Color GRAY = gray;
	
	/** The color green (0, 128, 0). */
	public static final java.awt.Color green = Color.decode("#008000");
	
	/** The color green (0, 128, 0). */
	public static final java.awt.Color GREEN = green;
	
	/** The color greenYellow (approximately 173, 255, 47). */
	public static final java.awt.Color greenYellow = Color.decode("#ADFF2F");
	
	/** The color greenYellow (approximately 173, 255, 47). */
	public static final java.awt.Color GREEN_YELLOW = greenYellow;
	
	/** The color honeyDew (approximately 240, 255, 240). */
	public static final java.awt.Color honeyDew = Color.decode("#F0FFF0");
	
	/** The color honeyDew (approximately 240, 255, 240). */
	public static final java.awt.Color HONEY_DEW = honeyDew;
	
	/** The color hotPink (approximately 255, 105, 180). */
	public static final java.awt.Color hotPink = Color.decode("#FF69B4");
	
	/** The color hotPink (approximately 255, 105, 180). */
	public static final java.awt.Color HOT_PINK = hotPink;
	
	/** The color indianRed (approximately 205, 92, 92). */
	public static final java.awt.Color indianRed = Color.decode("#CD5C5C");
	
	/** The color indianRed (approximately 205, 92, 92). */
	public static final java.awt.Color INDIAN_RED = indianRed;
	
	/** The color indigo (approximately 75, 0, 130). */
	public static final java.awt.Color indigo = Color.decode("#4B0082");
	
	/** The color indigo (approximately 75, 0, 130). */
	public static final java.awt.Color INDIGO = indigo;
	
	/** The color ivory (approximately 255, 255, 240). */
	public static final java.awt.Color ivory = Color.decode("#FFFFF0");
	
	/** The color ivory (approximately 255, 255, 240). */
	public static final java.awt.Color IVORY = ivory;
	
	/** The color khaki (approximately 240, 230, 140). */
	public static final java.awt.Color khaki = Color.decode("#F0E68C");
	
	/** The color khaki (approximately 240, 230, 140). */
	public static final java.awt.Color KHAKI = khaki;
	
	/** The color lavender (approximately 230, 230, 250). */
	public static final java.awt.Color lavender = Color.decode("#E6E6FA");
	
	/** The color lavender (approximately 230, 230, 250). */
	public static final java.awt.Color LAVENDER = lavender;
	
	/** The color lavenderBlush (approximately 255, 240, 245). */
	public static final java.awt.Color lavenderBlush = Color.decode("#FFF0F5");
	
	/** The color lavenderBlush (approximately 255, 240, 245). */
	public static final java.awt.Color LAVENDER_BLUSH = lavenderBlush;
	
	/** The color lawnGreen (approximately 124, 252, 0). */
	public static final java.awt.Color lawnGreen = Color.decode("#7CFC00");
	
	/** The color lawnGreen (approximately 124, 252, 0). */
	public static final java.awt.Color LAWN_GREEN = lawnGreen;
	
	/** The color lemonChiffon (approximately 255, 250, 205). */
	public static final java.awt.Color lemonChiffon = Color.decode("#FFFACD");
	
	/** The color lemonChiffon (approximately 255, 250, 205). */
	public static final java.awt.Color LEMON_CHIFFON = lemonChiffon;
	
	/** The color lightBlue (approximately 173, 216, 230). */
	public static final java.awt.Color lightBlue = Color.decode("#ADD8E6");
	
	/** The color lightBlue (approximately 173, 216, 230). */
	public static final java.awt.Color LIGHT_BLUE = lightBlue;
	
	/** The color lightCoral (approximately 240, 128, 128). */
	public static final java.awt.Color lightCoral = Color.decode("#F08080");
	
	/** The color lightCoral (approximately 240, 128, 128). */
	public static final java.awt.Color LIGHT_CORAL = lightCoral;
	
	/** The color lightCyan (approximately 224, 255, 255). */
	public static final java.awt.Color lightCyan = Color.decode("#E0FFFF");
	
	/** The color lightCyan (approximately 224, 255, 255). */
	public static final java.awt.Color LIGHT_CYAN = lightCyan;
	
	/** The color lightGoldenRodYellow (approximately 250, 250, 210). */
	public static final java.awt.Color lightGoldenRodYellow = Color.decode("#FAFAD2");
	
	/** The color lightGoldenRodYellow (approximately 250, 250, 210). */
	public static final java.awt.Color LIGHT_GOLDEN_ROD_YELLOW = lightGoldenRodYellow;
	
	/** The color lightGrey (approximately 211, 211, 211). */
	public static final java.awt.Color lightGrey = Color.decode("#D3D3D3");
	
	/** The color lightGrey (approximately 211, 211, 211). */
	public static final java.awt.Color LIGHT_GREY = lightGrey;
	
	/** The color lightGreen (approximately 144, 238, 144). */
	public static final java.awt.Color lightGreen = Color.decode("#90EE90");
	
	/** The color lightGreen (approximately 144, 238, 144). */
	public static final java.awt.Color LIGHT_GREEN = lightGreen;
	
	/** The color lightPink (approximately 255, 182, 193). */
	public static final java.awt.Color lightPink = Color.decode("#FFB6C1");
	
	/** The color lightPink (approximately 255, 182, 193). */
	public static final java.awt.Color LIGHT_PINK = lightPink;
	
	/** The color lightSalmon (approximately 255, 160, 122). */
	public static final java.awt.Color lightSalmon = Color.decode("#FFA07A");
	
	/** The color lightSalmon (approximately 255, 160, 122). */
	public static final java.awt.Color LIGHT_SALMON = lightSalmon;
	
	/** The color lightSeaGreen (approximately 32, 178, 170). */
	public static final java.awt.Color lightSeaGreen = Color.decode("#20B2AA");
	
	/** The color lightSeaGreen (approximately 32, 178, 170). */
	public static final java.awt.Color LIGHT_SEA_GREEN = lightSeaGreen;
	
	/** The color lightSkyBlue (approximately 135, 206, 250). */
	public static final java.awt.Color lightSkyBlue = Color.decode("#87CEFA");
	
	/** The color lightSkyBlue (approximately 135, 206, 250). */
	public static final java.awt.Color LIGHT_SKY_BLUE = lightSkyBlue;
	
	/** The color lightSlateBlue (approximately 132, 112, 255). */
	public static final java.awt.Color lightSlateBlue = Color.decode("#8470FF");
	
	/** The color lightSlateBlue (approximately 132, 112, 255). */
	public static final java.awt.Color LIGHT_SLATE_BLUE = lightSlateBlue;
	
	/** The color lightSlateGray (approximately 119, 136, 153). */
	public static final java.awt.Color lightSlateGray = Color.decode("#778899");
	
	/** The color lightSlateGray (approximately 119, 136, 153). */
	public static final java.awt.Color LIGHT_SLATE_GRAY = lightSlateGray;
	
	/** The color lightSteelBlue (approximately 176, 196, 222). */
	public static final java.awt.Color lightSteelBlue = Color.decode("#B0C4DE");
	
	/** The color lightSteelBlue (approximately 176, 196, 222). */
	public static final java.awt.Color LIGHT_STEEL_BLUE = lightSteelBlue;
	
	/** The color lightYellow (approximately 255, 255, 224). */
	public static final java.awt.Color lightYellow = Color.decode("#FFFFE0");
	
	/** The color lightYellow (approximately 255, 255, 224). */
	public static final java.awt.Color LIGHT_YELLOW = lightYellow;
	
	/** The color lime (0, 255, 0). */
	public static final java.awt.Color lime = Color.decode("#00FF00");
	
	/** The color lime (0, 255, 0). */
	public static final java.awt.Color LIME = lime;
	
	/** The color limeGreen (approximately 50, 205, 50). */
	public static final java.awt.Color limeGreen = Color.decode("#32CD32");
	
	/** The color limeGreen (approximately 50, 205, 50). */
	public static final java.awt.Color LIME_GREEN = limeGreen;
	
	/** The color linen (approximately 250, 240, 230). */
	public static final java.awt.Color linen = Color.decode("#FAF0E6");
	
	/** The color linen (approximately 250, 240, 230). */
	public static final java.awt.Color LINEN = linen;
	
	/** The color magenta (approximately 255, 0, 255). */
	public static final java.awt.Color magenta = Color.decode("#FF00FF");
	
	/** The color magenta (approximately 255, 0, 255). */
	public static final java.awt.Color MAGENTA = magenta;
	
	/** The color maroon (128, 0, 0). */
	public static final java.awt.Color maroon = Color.decode("#800000");
	
	/** The color maroon (128, 0, 0). */
	public static final java.awt.Color MAROON = maroon;
	
	/** The color mediumAquaMarine (approximately 102, 205, 170). */
	public static final java.awt.Color mediumAquaMarine = Color.decode("#66CDAA");
	
	/** The color mediumAquaMarine (approximately 102, 205, 170). */
	public static final java.awt.Color MEDIUM_AQUA_MARINE = mediumAquaMarine;
	
	/** The color mediumBlue (0, 0, 205). */
	public static final java.awt.Color mediumBlue = Color.decode("#0000CD");
	
	/** The color mediumBlue (0, 0, 205). */
	public static final java.awt.Color MEDIUM_BLUE = mediumBlue;
	
	/** The color mediumOrchid (approximately 186, 85, 211). */
	public static final java.awt.Color mediumOrchid = Color.decode("#BA55D3");
	
	/** The color mediumOrchid (approximately 186, 85, 211). */
	public static final java.awt.Color MEDIUM_ORCHID = mediumOrchid;
	
	/** The color mediumPurple (approximately 147, 112, 216). */
	public static final java.awt.Color mediumPurple = Color.decode("#9370D8");
	
	/** The color mediumPurple (approximately 147, 112, 216). */
	public static final java.awt.Color MEDIUM_PURPLE = mediumPurple;
	
	/** The color mediumSeaGreen (approximately 60, 179, 113). */
	public static final java.awt.Color mediumSeaGreen = Color.decode("#3CB371");
	
	/** The color mediumSeaGreen (approximately 60, 179, 113). */
	public static final java.awt.Color MEDIUM_SEAGREEN = mediumSeaGreen;
	
	/** The color mediumSlateBlue (approximately 123, 104, 238). */
	public static final java.awt.Color mediumSlateBlue = Color.decode("#7B68EE");
	
	/** The color mediumSlateBlue (approximately 123, 104, 238). */
	public static final java.awt.Color MEDIUM_SLATEBLUE = mediumSlateBlue;
	
	/** The color mediumSpringGreen (approximately 0, 250, 154). */
	public static final java.awt.Color mediumSpringGreen = Color.decode("#00FA9A");
	
	/** The color mediumSpringGreen (approximately 0, 250, 154). */
	public static final java.awt.Color MEDIUM_SPRINGGREEN = mediumSpringGreen;
	
	/** The color mediumTurquoise (approximately 72, 209, 204). */
	public static final java.awt.Color mediumTurquoise = Color.decode("#48D1CC");
	
	/** The color mediumTurquoise (approximately 72, 209, 204). */
	public static final java.awt.Color MEDIUM_TURQUOISE = mediumTurquoise;
	
	/** The color mediumVioletRed (approximately 199, 21, 133). */
	public static final java.awt.Color mediumVioletRed = Color.decode("#C71585");
	
	/** The color mediumVioletRed (approximately 199, 21, 133). */
	public static final java.awt.Color MEDIUM_VIOLETRED = mediumVioletRed;
	
	/** The color midnightBlue (approximately 25, 25, 112). */
	public static final java.awt.Color midnightBlue = Color.decode("#191970");
	
	/** The color midnightBlue (approximately 25, 25, 112). */
	public static final java.awt.Color MIDNIGHT_BLUE = midnightBlue;
	
	/** The color mintCream (approximately 245, 255, 250). */
	public static final java.awt.Color mintCream = Color.decode("#F5FFFA");
	
	/** The color mintCream (approximately 245, 255, 250). */
	public static final java.awt.Color MINT_CREAM = mintCream;
	
	/** The color mistyRose (approximately 255, 228, 225). */
	public static final java.awt.Color mistyRose = Color.decode("#FFE4E1");
	
	/** The color mistyRose (approximately 255, 228, 225). */
	public static final java.awt.Color MISTY_ROSE = mistyRose;
	
	/** The color moccasin (approximately 255, 228, 181). */
	public static final java.awt.Color moccasin = Color.decode("#FFE4B5");
	
	/** The color moccasin (approximately 255, 228, 181). */
	public static final java.awt.Color MOCCASIN = moccasin;
	
	/** The color navajoWhite (approximately 255, 222, 173). */
	public static final java.awt.Color navajoWhite = Color.decode("#FFDEAD");
	
	/** The color navajoWhite (approximately 255, 222, 173). */
	public static final java.awt.Color NAVAJO_WHITE = navajoWhite;
	
	/** The color navy (0, 0, 128). */
	public static final java.awt.Color navy = Color.decode("#000080");
	
	/** The color navy (0, 0, 128). */
	public static final java.awt.Color NAVY = navy;
	
	/** The color oldLace (approximately 253, 245, 230). */
	public static final java.awt.Color oldLace = Color.decode("#FDF5E6");
	
	/** The color oldLace (approximately 253, 245, 230). */
	public static final java.awt.Color OLD_LACE = oldLace;
	
	/** The color olive (approximately 128, 128, 0). */
	public static final java.awt.Color olive = Color.decode("#808000");
	
	/** The color olive (approximately 128, 128, 0). */
	public static final java.awt.Color OLIVE = olive;
	
	/** The color oliveDrab (approximately 107, 142, 35). */
	public static final java.awt.Color oliveDrab = Color.decode("#6B8E23");
	
	/** The color oliveDrab (approximately 107, 142, 35). */
	public static final java.awt.Color OLIVE_DRAB = oliveDrab;
	
	/** The color orange (approximately 255, 165, 0). */
	public static final java.awt.Color orange = Color.decode("#FFA500");
	
	/** The color orange (approximately 255, 165, 0). */
	public static final java.awt.Color ORANGE = orange;
	
	/** The color orangeRed (approximately 255, 69, 0). */
	public static final java.awt.Color orangeRed = Color.decode("#FF4500");
	
	/** The color orangeRed (approximately 255, 69, 0). */
	public static final java.awt.Color ORANGE_RED = orangeRed;
	
	/** The color orchid (approximately 218, 112, 214). */
	public static final java.awt.Color orchid = Color.decode("#DA70D6");
	
	/** The color orchid (approximately 218, 112, 214). */
	public static final java.awt.Color ORCHID = orchid;
	
	/** The color paleGoldenRod (approximately 238, 232, 170). */
	public static final java.awt.Color paleGoldenRod = Color.decode("#EEE8AA");
	
	/** The color paleGoldenRod (approximately 238, 232, 170). */
	public static final java.awt.Color PALE_GOLDEN_ROD = paleGoldenRod;
	
	/** The color paleGreen (approximately 152, 251, 152). */
	public static final java.awt.Color paleGreen = Color.decode("#98FB98");
	
	/** The color paleGreen (approximately 152, 251, 152). */
	public static final java.awt.Color PALE_GREEN = paleGreen;
	
	/** The color paleTurquoise (approximately 175, 238, 238). */
	public static final java.awt.Color paleTurquoise = Color.decode("#AFEEEE");
	
	/** The color paleTurquoise (approximately 175, 238, 238). */
	public static final java.awt.Color PALE_TURQUOISE = paleTurquoise;
	
	/** The color paleVioletRed (approximately 216, 112, 147). */
	public static final java.awt.Color paleVioletRed = Color.decode("#D87093");
	
	/** The color paleVioletRed (approximately 216, 112, 147). */
	public static final java.awt.Color PALE_VIOLET_RED = paleVioletRed;
	
	/** The color papayaWhip (approximately 255, 239, 213). */
	public static final java.awt.Color papayaWhip = Color.decode("#FFEFD5");
	
	/** The color papayaWhip (approximately 255, 239, 213). */
	public static final java.awt.Color PAPAYA_WHIP = papayaWhip;
	
	/** The color peachPuff (approximately 255, 218, 185). */
	public static final java.awt.Color peachPuff = Color.decode("#FFDAB9");
	
	/** The color peachPuff (approximately 255, 218, 185). */
	public static final java.awt.Color PEACH_PUFF = peachPuff;
	
	/** The color peru (approximately 205, 133, 63). */
	public static final java.awt.Color peru = Color.decode("#CD853F");
	
	/** The color peru (approximately 205, 133, 63). */
	public static final java.awt.Color PERU = peru;
	
	/** The color pink (approximately 255, 192, 203). */
	public static final java.awt.Color pink = Color.decode("#FFC0CB");
	
	/** The color pink (approximately 255, 192, 203). */
	public static final java.awt.Color PINK = pink;
	
	/** The color plum (approximately 221, 160, 221). */
	public static final java.awt.Color plum = Color.decode("#DDA0DD");
	
	/** The color plum (approximately 221, 160, 221). */
	public static final java.awt.Color PLUM = plum;
	
	/** The color powderBlue (approximately 176, 224, 230). */
	public static final java.awt.Color powderBlue = Color.decode("#B0E0E6");
	
	/** The color powderBlue (approximately 176, 224, 230). */
	public static final java.awt.Color POWDER_BLUE = powderBlue;
	
	/** The color purple (approximately 128, 0, 128). */
	public static final java.awt.Color purple = Color.decode("#800080");
	
	/** The color purple (approximately 128, 0, 128). */
	public static final java.awt.Color PURPLE = purple;
	
	/** The color red (255, 0, 0). */
	public static final java.awt.Color red = Color.decode("#FF0000");
	
	/** The color red (255, 0, 0). */
	public static final java.awt.Color RED = red;
	
	/** The color rosyBrown (approximately 188, 143, 143). */
	public static final java.awt.Color rosyBrown = Color.decode("#BC8F8F");
	
	/** The color rosyBrown (approximately 188, 143, 143). */
	public static final java.awt.Color ROSY_BROWN = rosyBrown;
	
	/** The color royalBlue (approximately 65, 105, 225). */
	public static final java.awt.Color royalBlue = Color.decode("#4169E1");
	
	/** The color royalBlue (approximately 65, 105, 225). */
	public static final java.awt.Color ROYAL_BLUE = royalBlue;
	
	/** The color saddleBrown (approximately 139, 69, 19). */
	public static final java.awt.Color saddleBrown = Color.decode("#8B4513");
	
	/** The color saddleBrown (approximately 139, 69, 19). */
	public static final java.awt.Color SADDLE_BROWN = saddleBrown;
	
	/** The color salmon (approximately 250, 128, 114). */
	public static final java.awt.Color salmon = Color.decode("#FA8072");
	
	/** The color salmon (approximately 250, 128, 114). */
	public static final java.awt.Color SALMON = salmon;
	
	/** The color sandyBrown (approximately 244, 164, 96). */
	public static final java.awt.Color sandyBrown = Color.decode("#F4A460");
	
	/** The color sandyBrown (approximately 244, 164, 96). */
	public static final java.awt.Color SANDY_BROWN = sandyBrown;
	
	/** The color seaGreen (approximately 46, 139, 87). */
	public static final java.awt.Color seaGreen = Color.decode("#2E8B57");
	
	/** The color seaGreen (approximately 46, 139, 87). */
	public static final java.awt.Color SEA_GREEN = seaGreen;
	
	/** The color seaShell (approximately 255, 245, 238). */
	public static final java.awt.Color seaShell = Color.decode("#FFF5EE");
	
	/** The color seaShell (approximately 255, 245, 238). */
	public static final java.awt.Color SEA_SHELL = seaShell;
	
	/** The color sienna (approximately 160, 82, 45). */
	public static final java.awt.Color sienna = Color.decode("#A0522D");
	
	/** The color sienna (approximately 160, 82, 45). */
	public static final java.awt.Color SIENNA = sienna;
	
	/** The color silver (approximately 192, 192, 192). */
	public static final java.awt.Color silver = Color.decode("#C0C0C0");
	
	/** The color silver (approximately 192, 192, 192). */
	public static final java.awt.Color SILVER = silver;
	
	/** The color skyBlue (approximately 135, 206, 235). */
	public static final java.awt.Color skyBlue = Color.decode("#87CEEB");
	
	/** The color skyBlue (approximately 135, 206, 235). */
	public static final java.awt.Color SKY_BLUE = skyBlue;
	
	/** The color slateBlue (approximately 106, 90, 205). */
	public static final java.awt.Color slateBlue = Color.decode("#6A5ACD");
	
	/** The color slateBlue (approximately 106, 90, 205). */
	public static final java.awt.Color SLATE_BLUE = slateBlue;
	
	/** The color slateGray (approximately 112, 128, 144). */
	public static final java.awt.Color slateGray = Color.decode("#708090");
	
	/** The color slateGray (approximately 112, 128, 144). */
	public static final java.awt.Color SLATE_GRAY = slateGray;
	
	/** The color snow (approximately 255, 250, 250). */
	public static final java.awt.Color snow = Color.decode("#FFFAFA");
	
	/** The color snow (approximately 255, 250, 250). */
	public static final java.awt.Color SNOW = snow;
	
	/** The color springGreen (approximately 0, 255, 127). */
	public static final java.awt.Color springGreen = Color.decode("#00FF7F");
	
	/** The color springGreen (approximately 0, 255, 127). */
	public static final java.awt.Color SPRING_GREEN = springGreen;
	
	/** The color steelBlue (approximately 70, 130, 180). */
	public static final java.awt.Color steelBlue = Color.decode("#4682B4");
	
	/** The color steelBlue (approximately 70, 130, 180). */
	public static final java.awt.Color STEEL_BLUE = steelBlue;
	
	/** The color tan (approximately 210, 180, 140). */
	public static final java.awt.Color tan = Color.decode("#D2B48C");
	
	/** The color tan (approximately 210, 180, 140). */
	public static final java.awt.Color TAN = tan;
	
	/** The color teal (approximately 0, 128, 128). */
	public static final java.awt.Color teal = Color.decode("#008080");
	
	/** The color teal (approximately 0, 128, 128). */
	public static final java.awt.Color TEAL = teal;
	
	/** The color thistle (approximately 216, 191, 216). */
	public static final java.awt.Color thistle = Color.decode("#D8BFD8");
	
	/** The color thistle (approximately 216, 191, 216). */
	public static final java.awt.Color THISTLE = thistle;
	
	/** The color tomato (approximately 255, 99, 71). */
	public static final java.awt.Color tomato = Color.decode("#FF6347");
	
	/** The color tomato (approximately 255, 99, 71). */
	public static final java.awt.Color TOMATO = tomato;
	
	/** The color turquoise (approximately 64, 224, 208). */
	public static final java.awt.Color turquoise = Color.decode("#40E0D0");
	
	/** The color turquoise (approximately 64, 224, 208). */
	public static final java.awt.Color TURQUOISE = turquoise;
	
	/** The color violet (approximately 238, 130, 238). */
	public static final java.awt.Color violet = Color.decode("#EE82EE");
	
	/** The color violet (approximately 238, 130, 238). */
	public static final java.awt.Color VIOLET = violet;
	
	/** The color violetRed (approximately 208, 32, 144). */
	public static final java.awt.Color violetRed = Color.decode("#D02090");
	
	/** The color violetRed (approximately 208, 32, 144). */
	public static final java.awt.Color VIOLET_RED = violetRed;
	
	/** The color wheat (approximately 245, 222, 179). */
	public static final java.awt.Color wheat = Color.decode("#F5DEB3");
	
	/** The color wheat (approximately 245, 222, 179). */
	public static final java.awt.Color WHEAT = wheat;
	
	/** The color white (255, 255, 255). */
	public static final java.awt.Color white = Color.decode("#FFFFFF");
	
	/** The color white (255, 255, 255). */
	public static final java.awt.Color WHITE = white;
	
	/** The color whiteSmoke (approximately 245, 245, 245). */
	public static final java.awt.Color whiteSmoke = Color.decode("#F5F5F5");
	
	/** The color whiteSmoke (approximately 245, 245, 245). */
	public static final java.awt.Color WHITE_SMOKE = whiteSmoke;
	
	/** The color yellow (approximately 255, 255, 0). */
	public static final java.awt.Color yellow = Color.decode("#FFFF00");
	
	/** The color yellow (approximately 255, 255, 0). */
	public static final java.awt.Color YELLOW = yellow;
	
	/** The color yellowGreen (approximately 154, 205, 50). */
	public static final java.awt.Color yellowGreen = Color.decode("#9ACD32");
	
	/** The color yellowGreen (approximately 154, 205, 50). */
	public static final java.awt.Color YELLOW_GREEN = yellowGreen;

	/** The color transparent (0, 0, 0, 0). */
	public static final Color transparent = new Color(0,0,0,0);
	
	/** The color transparent (0, 0, 0, 0). */
	public static final Color TRANSPARENT = transparent;
	
	/** The default color for graphical elements; null means that no explicit color is defined. */
	public static final Color controlDefault = null;
	/** @see #controlDefault */
	public static final Color CONTROL_DEFAULT = controlDefault;
	
	/**
	 * Throwing here, not just keeping the constructor private, also stops an instance being made
	 * through reflection; the class holds only static members.
	 */
	private UtilitiesColor() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a String which represents the name of a standard color
	 * constant from this class.
	 * 
	 * @return the String variable which corresponds to the standard
	 * color value, otherwise null if the color is not a standard
	 * color constant.
	 */
	public static final String intColorConstantToString(int backgroundint) {
		// Keys are packed ARGB ints with alpha 0xFF, as Color.getRGB() gives for an opaque color.
		// A color with any other alpha, such as transparent, never matches and gets null.
		switch(backgroundint) {
			case 0xFF000000 : return "black";
			case 0xFF000080 : return "navy";
			case 0xFF00008B : return "darkBlue";
			case 0xFF0000FF : return "blue";
			case 0xFF00FF00 : return "lime";
			case 0xFF00BFFF : return "deepSkyBlue";
			// aqua and cyan share this value, so it always comes back as "cyan" and never "aqua".
			// A second case label with the same value would not compile.
			case 0xFF00FFFF : return "cyan";
			case 0xFF00CED1 : return "darkTurquoise";
			case 0xFF008000 : return "green";
			case 0xFF008080 : return "teal";
			case 0xFF006400 : return "darkGreen";
			case 0xFF00FA9A : return "mediumSpringGreen";
			case 0xFF008B8B : return "darkCyan";
			case 0xFF0000CD : return "mediumBlue";
			case 0xFF00FF7F : return "springGreen";
			case 0xFF191970 : return "midnightBlue";
			case 0xFF1E90FF : return "dodgerBlue";
			case 0xFF20B2AA : return "lightSeaGreen";
			case 0xFF228B22 : return "forestGreen";
			case 0xFF2E8B57 : return "seaGreen";
			case 0xFF2F4F4F : return "darkSlateGray";
			case 0xFF32CD32 : return "limeGreen";
			case 0xFF3CB371 : return "mediumSeaGreen";
			case 0xFF404040 : return "darkGray";
			case 0xFF40E0D0 : return "turquoise";
			case 0xFF4169E1 : return "royalBlue";
			case 0xFF4682B4 : return "steelBlue";
			case 0xFF483D8B : return "darkSlateBlue";
			case 0xFF48D1CC : return "mediumTurquoise";
			case 0xFF4B0082 : return "indigo";
			case 0xFF556B2F : return "darkOliveGreen";
			case 0xFF5F9EA0 : return "cadetBlue";
			case 0xFF6495ED : return "cornflowerBlue";
			case 0xFF66CDAA : return "mediumAquaMarine";
			case 0xFF696969 : return "dimGray";
			case 0xFF6A5ACD : return "slateBlue";
			case 0xFF6B8E23 : return "oliveDrab";
			case 0xFF708090 : return "slateGray";
			case 0xFF778899 : return "lightSlateGray";
			case 0xFF7B68EE : return "mediumSlateBlue";
			case 0xFF7CFC00 : return "lawnGreen";
			case 0xFF7FFF00 : return "chartreuse";
			case 0xFF7FFFD4 : return "aquamarine";
			case 0xFF800000 : return "maroon";
			case 0xFF800080 : return "purple";
			case 0xFF808000 : return "olive";
			case 0xFF808080 : return "gray";
			case 0xFF8470FF : return "lightSlateBlue";
			case 0xFF87CEEB : return "skyBlue";
			case 0xFF87CEFA : return "lightSkyBlue";
			case 0xFF8A2BE2 : return "blueViolet";
			case 0xFF8B0000 : return "darkRed";
			case 0xFF8B008B : return "darkMagenta";
			case 0xFF8B4513 : return "saddleBrown";
			case 0xFF8FBC8F : return "darkSeaGreen";
			case 0xFF90EE90 : return "lightGreen";
			case 0xFF9370D8 : return "mediumPurple";
			case 0xFF9400D3 : return "darkViolet";
			case 0xFF98FB98 : return "paleGreen";
			case 0xFF9932CC : return "darkOrchid";
			case 0xFF9ACD32 : return "yellowGreen";
			case 0xFFA0522D : return "sienna";
			case 0xFFA52A2A : return "brown";
			case 0xFFADD8E6 : return "lightBlue";
			case 0xFFADFF2F : return "greenYellow";
			case 0xFFAFEEEE : return "paleTurquoise";
			case 0xFFB0C4DE : return "lightSteelBlue";
			case 0xFFB0E0E6 : return "powderBlue";
			case 0xFFB22222 : return "fireBrick";
			case 0xFFB8860B : return "darkGoldenRod";
			case 0xFFBA55D3 : return "mediumOrchid";
			case 0xFFBC8F8F : return "rosyBrown";
			case 0xFFBDB76B : return "darkKhaki";
			case 0xFFC0C0C0 : return "silver";
			case 0xFFC71585 : return "mediumVioletRed";
			case 0xFFCD5C5C : return "indianRed";
			case 0xFFCD853F : return "peru";
			case 0xFFD02090 : return "violetRed";
			case 0xFFD19275 : return "feldspar";
			case 0xFFD2691E : return "chocolate";
			case 0xFFD2B48C : return "tan";
			case 0xFFD3D3D3 : return "lightGrey";
			case 0xFFD87093 : return "paleVioletRed";
			case 0xFFD8BFD8 : return "thistle";
			case 0xFFDA70D6 : return "orchid";
			case 0xFFDAA520 : return "goldenRod";
			case 0xFFDC143C : return "crimson";
			case 0xFFDCDCDC : return "gainsboro";
			case 0xFFDDA0DD : return "plum";
			case 0xFFDEB887 : return "burlyWood";
			case 0xFFE0FFFF : return "lightCyan";
			case 0xFFE6E6FA : return "lavender";
			case 0xFFE9967A : return "darkSalmon";
			case 0xFFEE82EE : return "violet";
			case 0xFFEEE8AA : return "paleGoldenRod";
			case 0xFFF08080 : return "lightCoral";
			case 0xFFF0E68C : return "khaki";
			case 0xFFF0FFF0 : return "honeyDew";
			case 0xFFF0FFFF : return "azure";
			case 0xFFF4A460 : return "sandyBrown";
			case 0xFFF5DEB3 : return "wheat";
			case 0xFFF5F5DC : return "beige";
			case 0xFFF5F5F5 : return "whiteSmoke";
			case 0xFFF5FFFA : return "mintCream";
			case 0xFFF8F8FF : return "ghostWhite";
			case 0xFFFA8072 : return "salmon";
			case 0xFFFAEBD7 : return "antiqueWhite";
			case 0xFFFAF0E6 : return "linen";
			case 0xFFFAFAD2 : return "lightGoldenRodYellow";
			case 0xFFFDF5E6 : return "oldLace";
			case 0xFFFF0000 : return "red";
			// fuchsia and magenta share this value, so it always comes back as "magenta" and never
			// "fuchsia".
			case 0xFFFF00FF : return "magenta";
			case 0xFFFF1493 : return "deepPink";
			case 0xFFFF4500 : return "orangeRed";
			case 0xFFFF6347 : return "tomato";
			case 0xFFFF69B4 : return "hotPink";
			case 0xFFFF7F50 : return "coral";
			case 0xFFFF8C00 : return "darkOrange";
			case 0xFFFFA07A : return "lightSalmon";
			case 0xFFFFA500 : return "orange";
			case 0xFFFFB6C1 : return "lightPink";
			case 0xFFFFC0CB : return "pink";
			case 0xFFFFD700 : return "gold";
			case 0xFFFFDAB9 : return "peachPuff";
			case 0xFFFFDEAD : return "navajoWhite";
			case 0xFFFFE4B5 : return "moccasin";
			case 0xFFFFE4C4 : return "bisque";
			case 0xFFFFE4E1 : return "mistyRose";
			case 0xFFFFEBCD : return "blanchedAlmond";
			case 0xFFFFEFD5 : return "papayaWhip";
			case 0xFFFFF0F5 : return "lavenderBlush";
			case 0xFFFFF5EE : return "seaShell";
			case 0xFFFFF8DC : return "cornsilk";
			case 0xFFFFFACD : return "lemonChiffon";
			case 0xFFFFFAF0 : return "floralWhite";
			case 0xFFFFFAFA : return "snow";
			case 0xFFFFFF00 : return "yellow";
			case 0xFFFFFFE0 : return "lightYellow";
			case 0xFFFFFFF0 : return "ivory";
			case 0xFFFFFFFF : return "white";
			default         : return null;
		}
	}
	
	/**
	 * Returns an Integer which represents the RGB value of a standard
	 * color constant from this class.
	 * 
	 * @return the Integer variable which corresponds to the standard
	 * color value, or null if the name is not a standard color constant.
	 */
	public static final Integer stringColorConstantToInt(String background) {
		// Matching is exact and case-sensitive, and a null argument falls through to null because
		// the literal's equals is false for null. The names accepted are exactly those that
		// intColorConstantToString returns, so a name-to-value-to-name round trip gives back the
		// same name. The aliases "aqua" and "fuchsia" and the upper-case field names resolve to
		// null.
		if("antiqueWhite".equals(background))    return 0xFFFAEBD7;
		if("aquamarine".equals(background))      return 0xFF7FFFD4;
		if("azure".equals(background))           return 0xFFF0FFFF;
		if("beige".equals(background))           return 0xFFF5F5DC;
		if("bisque".equals(background))          return 0xFFFFE4C4;
		// The int literal is negative because its high alpha bit is set. It is auto-boxed on
		// return, so callers get the same bits that Color.getRGB() gives for the opaque color.
		if("black".equals(background))           return 0xFF000000;
		if("blanchedAlmond".equals(background))  return 0xFFFFEBCD;
		if("blue".equals(background))            return 0xFF0000FF;
		if("blueViolet".equals(background))      return 0xFF8A2BE2;
		if("brown".equals(background))           return 0xFFA52A2A;
		if("burlyWood".equals(background))       return 0xFFDEB887;
		if("cadetBlue".equals(background))       return 0xFF5F9EA0;
		if("chartreuse".equals(background))      return 0xFF7FFF00;
		if("chocolate".equals(background))       return 0xFFD2691E;
		if("coral".equals(background))           return 0xFFFF7F50;
		if("cornflowerBlue".equals(background))  return 0xFF6495ED;
		if("cornsilk".equals(background))        return 0xFFFFF8DC;
		if("crimson".equals(background))         return 0xFFDC143C;
		if("cyan".equals(background))            return 0xFF00FFFF;
		if("darkBlue".equals(background))        return 0xFF00008B;
		if("darkCyan".equals(background))        return 0xFF008B8B;
		if("darkGoldenRod".equals(background))   return 0xFFB8860B;
		if("darkGray".equals(background))        return 0xFF404040;
		if("darkGreen".equals(background))       return 0xFF006400;
		if("darkKhaki".equals(background))       return 0xFFBDB76B;
		if("darkMagenta".equals(background))     return 0xFF8B008B;
		if("darkOliveGreen".equals(background))  return 0xFF556B2F;
		if("darkOrange".equals(background))      return 0xFFFF8C00;
		if("darkOrchid".equals(background))      return 0xFF9932CC;
		if("darkRed".equals(background))         return 0xFF8B0000;
		if("darkSalmon".equals(background))      return 0xFFE9967A;
		if("darkSeaGreen".equals(background))    return 0xFF8FBC8F;
		if("darkSlateBlue".equals(background))   return 0xFF483D8B;
		if("darkSlateGray".equals(background))   return 0xFF2F4F4F;
		if("darkTurquoise".equals(background))   return 0xFF00CED1;
		if("darkViolet".equals(background))      return 0xFF9400D3;
		if("deepPink".equals(background))        return 0xFFFF1493;
		if("deepSkyBlue".equals(background))     return 0xFF00BFFF;
		if("dimGray".equals(background))         return 0xFF696969;
		if("dodgerBlue".equals(background))      return 0xFF1E90FF;
		if("feldspar".equals(background))        return 0xFFD19275;
		if("fireBrick".equals(background))       return 0xFFB22222;
		if("floralWhite".equals(background))     return 0xFFFFFAF0;
		if("forestGreen".equals(background))     return 0xFF228B22;
		if("gainsboro".equals(background))       return 0xFFDCDCDC;
		if("ghostWhite".equals(background))      return 0xFFF8F8FF;
		if("gold".equals(background))            return 0xFFFFD700;
		if("goldenRod".equals(background))       return 0xFFDAA520;
		if("gray".equals(background))            return 0xFF808080;
		if("green".equals(background))           return 0xFF008000;
		if("greenYellow".equals(background))     return 0xFFADFF2F;
		if("honeyDew".equals(background))        return 0xFFF0FFF0;
		if("hotPink".equals(background))         return 0xFFFF69B4;
		if("indianRed".equals(background))       return 0xFFCD5C5C;
		if("indigo".equals(background))          return 0xFF4B0082;
		if("ivory".equals(background))           return 0xFFFFFFF0;
		if("khaki".equals(background))           return 0xFFF0E68C;
		if("lavender".equals(background))        return 0xFFE6E6FA;
		if("lavenderBlush".equals(background))   return 0xFFFFF0F5;
		if("lawnGreen".equals(background))       return 0xFF7CFC00;
		if("lemonChiffon".equals(background))    return 0xFFFFFACD;
		if("lightBlue".equals(background))       return 0xFFADD8E6;
		if("lightCoral".equals(background))      return 0xFFF08080;
		if("lightCyan".equals(background))       return 0xFFE0FFFF;
		if("lightGoldenRodYellow".equals(background)) return 0xFFFAFAD2;
		if("lightGrey".equals(background))       return 0xFFD3D3D3;
		if("lightGreen".equals(background))      return 0xFF90EE90;
		if("lightPink".equals(background))       return 0xFFFFB6C1;
		if("lightSalmon".equals(background))     return 0xFFFFA07A;
		if("lightSeaGreen".equals(background))   return 0xFF20B2AA;
		if("lightSkyBlue".equals(background))    return 0xFF87CEFA;
		if("lightSlateBlue".equals(background))  return 0xFF8470FF;
		if("lightSlateGray".equals(background))  return 0xFF778899;
		if("lightSteelBlue".equals(background))  return 0xFFB0C4DE;
		if("lightYellow".equals(background))     return 0xFFFFFFE0;
		if("lime".equals(background))            return 0xFF00FF00;
		if("limeGreen".equals(background))       return 0xFF32CD32;
		if("linen".equals(background))           return 0xFFFAF0E6;
		if("magenta".equals(background))         return 0xFFFF00FF;
		if("maroon".equals(background))          return 0xFF800000;
		if("mediumAquaMarine".equals(background)) return 0xFF66CDAA;
		if("mediumBlue".equals(background))      return 0xFF0000CD;
		if("mediumOrchid".equals(background))    return 0xFFBA55D3;
		if("mediumPurple".equals(background))    return 0xFF9370D8;
		if("mediumSeaGreen".equals(background))  return 0xFF3CB371;
		if("mediumSlateBlue".equals(background)) return 0xFF7B68EE;
		if("mediumSpringGreen".equals(background)) return 0xFF00FA9A;
		if("mediumTurquoise".equals(background)) return 0xFF48D1CC;
		if("mediumVioletRed".equals(background)) return 0xFFC71585;
		if("midnightBlue".equals(background))    return 0xFF191970;
		if("mintCream".equals(background))       return 0xFFF5FFFA;
		if("mistyRose".equals(background))       return 0xFFFFE4E1;
		if("moccasin".equals(background))        return 0xFFFFE4B5;
		if("navajoWhite".equals(background))     return 0xFFFFDEAD;
		if("navy".equals(background))            return 0xFF000080;
		if("oldLace".equals(background))         return 0xFFFDF5E6;
		if("olive".equals(background))           return 0xFF808000;
		if("oliveDrab".equals(background))       return 0xFF6B8E23;
		if("orange".equals(background))          return 0xFFFFA500;
		if("orangeRed".equals(background))       return 0xFFFF4500;
		if("orchid".equals(background))          return 0xFFDA70D6;
		if("paleGoldenRod".equals(background))   return 0xFFEEE8AA;
		if("paleGreen".equals(background))       return 0xFF98FB98;
		if("paleTurquoise".equals(background))   return 0xFFAFEEEE;
		if("paleVioletRed".equals(background))   return 0xFFD87093;
		if("papayaWhip".equals(background))      return 0xFFFFEFD5;
		if("peachPuff".equals(background))       return 0xFFFFDAB9;
		if("peru".equals(background))            return 0xFFCD853F;
		if("pink".equals(background))            return 0xFFFFC0CB;
		if("plum".equals(background))            return 0xFFDDA0DD;
		if("powderBlue".equals(background))      return 0xFFB0E0E6;
		if("purple".equals(background))          return 0xFF800080;
		if("red".equals(background))             return 0xFFFF0000;
		if("rosyBrown".equals(background))       return 0xFFBC8F8F;
		if("royalBlue".equals(background))       return 0xFF4169E1;
		if("saddleBrown".equals(background))     return 0xFF8B4513;
		if("salmon".equals(background))          return 0xFFFA8072;
		if("sandyBrown".equals(background))      return 0xFFF4A460;
		if("seaGreen".equals(background))        return 0xFF2E8B57;
		if("seaShell".equals(background))        return 0xFFFFF5EE;
		if("sienna".equals(background))          return 0xFFA0522D;
		if("silver".equals(background))          return 0xFFC0C0C0;
		if("skyBlue".equals(background))         return 0xFF87CEEB;
		if("slateBlue".equals(background))       return 0xFF6A5ACD;
		if("slateGray".equals(background))       return 0xFF708090;
		if("snow".equals(background))            return 0xFFFFFAFA;
		if("springGreen".equals(background))     return 0xFF00FF7F;
		if("steelBlue".equals(background))       return 0xFF4682B4;
		if("tan".equals(background))             return 0xFFD2B48C;
		if("teal".equals(background))            return 0xFF008080;
		if("thistle".equals(background))         return 0xFFD8BFD8;
		if("tomato".equals(background))          return 0xFFFF6347;
		if("turquoise".equals(background))       return 0xFF40E0D0;
		if("violet".equals(background))          return 0xFFEE82EE;
		if("violetRed".equals(background))       return 0xFFD02090;
		if("wheat".equals(background))           return 0xFFF5DEB3;
		if("white".equals(background))           return 0xFFFFFFFF;
		if("whiteSmoke".equals(background))      return 0xFFF5F5F5;
		if("yellow".equals(background))          return 0xFFFFFF00;
		if("yellowGreen".equals(background))     return 0xFF9ACD32;
		// Reached for any unknown name, an empty string or null.
		return null;
	}
	
	/**
	 * Given a parameter in the range 0 <= i < 140, return the Integer
	 * which represents the corresponding standard color value in this class.
	 * 
	 * @return the Integer variable which corresponds to the standard
	 * color value, or null if the index is out of range.
	 */
	public static final Integer indexToIntColorConstant(int index) {
		// The index order groups colors by hue: grays first, then reds, oranges, yellows, greens,
		// cyans, blues, purples and pinks. It is not alphabetical. It must stay in step with
		// getStandardColor, so that entry i here equals getStandardColor(i).getRGB(). Valid
		// indexes run from 0 to MAX_COLORS - 1.
		switch(index) {
			// The value must equal the ARGB of the constant returned for the same index in
			// getStandardColor, here black.
			case   0 : return 0xFF000000;
			case   1 : return 0xFF404040;
			case   2 : return 0xFF696969;
			case   3 : return 0xFF808080;
			case   4 : return 0xFFC0C0C0;
			case   5 : return 0xFFD3D3D3;
			case   6 : return 0xFFDCDCDC;
			case   7 : return 0xFFF5F5F5;
			case   8 : return 0xFFFFFFFF;
			case   9 : return 0xFFFF0000;
			case  10 : return 0xFF8B0000;
			case  11 : return 0xFF800000;
			case  12 : return 0xFFB22222;
			case  13 : return 0xFFA52A2A;
			case  14 : return 0xFFCD5C5C;
			case  15 : return 0xFFF08080;
			case  16 : return 0xFFBC8F8F;
			case  17 : return 0xFFFFFAFA;
			case  18 : return 0xFFFFE4E1;
			case  19 : return 0xFFFA8072;
			case  20 : return 0xFFFF6347;
			case  21 : return 0xFFE9967A;
			case  22 : return 0xFFFF7F50;
			case  23 : return 0xFFFF4500;
			case  24 : return 0xFFFFA07A;
			case  25 : return 0xFFD19275;
			case  26 : return 0xFFA0522D;
			case  27 : return 0xFFFFF5EE;
			case  28 : return 0xFF8B4513;
			case  29 : return 0xFFD2691E;
			case  30 : return 0xFFF4A460;
			case  31 : return 0xFFFFDAB9;
			case  32 : return 0xFFCD853F;
			case  33 : return 0xFFFAF0E6;
			case  34 : return 0xFFFFE4C4;
			case  35 : return 0xFFFF8C00;
			case  36 : return 0xFFDEB887;
			case  37 : return 0xFFD2B48C;
			case  38 : return 0xFFFAEBD7;
			case  39 : return 0xFFFFDEAD;
			case  40 : return 0xFFFFEBCD;
			case  41 : return 0xFFFFEFD5;
			case  42 : return 0xFFFFE4B5;
			case  43 : return 0xFFFFA500;
			case  44 : return 0xFFF5DEB3;
			case  45 : return 0xFFFDF5E6;
			case  46 : return 0xFFFFFAF0;
			case  47 : return 0xFFB8860B;
			case  48 : return 0xFFDAA520;
			case  49 : return 0xFFFFF8DC;
			case  50 : return 0xFFFFD700;
			case  51 : return 0xFFF0E68C;
			case  52 : return 0xFFFFFACD;
			case  53 : return 0xFFEEE8AA;
			case  54 : return 0xFFBDB76B;
			case  55 : return 0xFFFFFF00;
			case  56 : return 0xFF808000;
			case  57 : return 0xFFFAFAD2;
			case  58 : return 0xFFFFFFE0;
			case  59 : return 0xFFF5F5DC;
			case  60 : return 0xFFFFFFF0;
			case  61 : return 0xFF6B8E23;
			case  62 : return 0xFF9ACD32;
			case  63 : return 0xFF556B2F;
			case  64 : return 0xFFADFF2F;
			case  65 : return 0xFF7FFF00;
			case  66 : return 0xFF7CFC00;
			case  67 : return 0xFF00FF00;
			case  68 : return 0xFF008000;
			case  69 : return 0xFF006400;
			case  70 : return 0xFF32CD32;
			case  71 : return 0xFF228B22;
			case  72 : return 0xFF90EE90;
			case  73 : return 0xFF98FB98;
			case  74 : return 0xFF8FBC8F;
			case  75 : return 0xFFF0FFF0;
			case  76 : return 0xFF2E8B57;
			case  77 : return 0xFF3CB371;
			case  78 : return 0xFF00FF7F;
			case  79 : return 0xFFF5FFFA;
			case  80 : return 0xFF00FA9A;
			case  81 : return 0xFF66CDAA;
			case  82 : return 0xFF7FFFD4;
			case  83 : return 0xFF40E0D0;
			case  84 : return 0xFF20B2AA;
			case  85 : return 0xFF48D1CC;
			// This slot covers both cyan and aqua. With the magenta/fuchsia slot at 124, that
			// accounts for the 140 indexes against more named constants.
			case  86 : return 0xFF00FFFF;
			case  87 : return 0xFF008B8B;
			case  88 : return 0xFF008080;
			case  89 : return 0xFF2F4F4F;
			case  90 : return 0xFFAFEEEE;
			case  91 : return 0xFFE0FFFF;
			case  92 : return 0xFFF0FFFF;
			case  93 : return 0xFF00CED1;
			case  94 : return 0xFF5F9EA0;
			case  95 : return 0xFFB0E0E6;
			case  96 : return 0xFFADD8E6;
			case  97 : return 0xFF00BFFF;
			case  98 : return 0xFF87CEEB;
			case  99 : return 0xFF87CEFA;
			case 100 : return 0xFF4682B4;
			case 101 : return 0xFF1E90FF;
			case 102 : return 0xFF778899;
			case 103 : return 0xFF708090;
			case 104 : return 0xFFB0C4DE;
			case 105 : return 0xFF6495ED;
			case 106 : return 0xFF4169E1;
			case 107 : return 0xFF0000FF;
			case 108 : return 0xFF0000CD;
			case 109 : return 0xFF00008B;
			case 110 : return 0xFF000080;
			case 111 : return 0xFF191970;
			case 112 : return 0xFFE6E6FA;
			case 113 : return 0xFFF8F8FF;
			case 114 : return 0xFF6A5ACD;
			case 115 : return 0xFF8470FF;
			case 116 : return 0xFF483D8B;
			case 117 : return 0xFF7B68EE;
			case 118 : return 0xFF9370D8;
			case 119 : return 0xFF8A2BE2;
			case 120 : return 0xFF4B0082;
			case 121 : return 0xFF9932CC;
			case 122 : return 0xFF9400D3;
			case 123 : return 0xFFBA55D3;
			case 124 : return 0xFFFF00FF;
			case 125 : return 0xFF8B008B;
			case 126 : return 0xFF800080;
			case 127 : return 0xFFEE82EE;
			case 128 : return 0xFFDDA0DD;
			case 129 : return 0xFFD8BFD8;
			case 130 : return 0xFFDA70D6;
			case 131 : return 0xFFD02090;
			case 132 : return 0xFFC71585;
			case 133 : return 0xFFFF1493;
			case 134 : return 0xFFFF69B4;
			case 135 : return 0xFFD87093;
			case 136 : return 0xFFFFF0F5;
			case 137 : return 0xFFDC143C;
			case 138 : return 0xFFFFC0CB;
			case 139 : return 0xFFFFB6C1;
			// A negative index or one of MAX_COLORS or more gives null rather than an exception.
			default  : return null;
		}
	}
	
	/**
	 * Returns the standard color with the given index (0 <= index < 140), or null if the index is out of range.
	 */
	public static final Color getStandardColor(int index) {
		// Same index order as indexToIntColorConstant; reordering one without the other breaks the
		// match between an index and its color. The shared Color instances are returned, not
		// copies.
		switch(index) {
			case   0 : return black;
			case   1 : return darkGray;
			case   2 : return dimGray;
			case   3 : return gray;
			case   4 : return silver;
			case   5 : return lightGrey;
			case   6 : return gainsboro;
			case   7 : return whiteSmoke;
			case   8 : return white;
			case   9 : return red;
			case  10 : return darkRed;
			case  11 : return maroon;
			case  12 : return fireBrick;
			case  13 : return brown;
			case  14 : return indianRed;
			case  15 : return lightCoral;
			case  16 : return rosyBrown;
			case  17 : return snow;
			case  18 : return mistyRose;
			case  19 : return salmon;
			case  20 : return tomato;
			case  21 : return darkSalmon;
			case  22 : return coral;
			case  23 : return orangeRed;
			case  24 : return lightSalmon;
			case  25 : return feldspar;
			case  26 : return sienna;
			case  27 : return seaShell;
			case  28 : return saddleBrown;
			case  29 : return chocolate;
			case  30 : return sandyBrown;
			case  31 : return peachPuff;
			case  32 : return peru;
			case  33 : return linen;
			case  34 : return bisque;
			case  35 : return darkOrange;
			case  36 : return burlyWood;
			case  37 : return tan;
			case  38 : return antiqueWhite;
			case  39 : return navajoWhite;
			case  40 : return blanchedAlmond;
			case  41 : return papayaWhip;
			case  42 : return moccasin;
			case  43 : return orange;
			case  44 : return wheat;
			case  45 : return oldLace;
			case  46 : return floralWhite;
			case  47 : return darkGoldenRod;
			case  48 : return goldenRod;
			case  49 : return cornsilk;
			case  50 : return gold;
			case  51 : return khaki;
			case  52 : return lemonChiffon;
			case  53 : return paleGoldenRod;
			case  54 : return darkKhaki;
			case  55 : return yellow;
			case  56 : return olive;
			case  57 : return lightGoldenRodYellow;
			case  58 : return lightYellow;
			case  59 : return beige;
			case  60 : return ivory;
			case  61 : return oliveDrab;
			case  62 : return yellowGreen;
			case  63 : return darkOliveGreen;
			case  64 : return greenYellow;
			case  65 : return chartreuse;
			case  66 : return lawnGreen;
			case  67 : return lime;
			case  68 : return green;
			case  69 : return darkGreen;
			case  70 : return limeGreen;
			case  71 : return forestGreen;
			case  72 : return lightGreen;
			case  73 : return paleGreen;
			case  74 : return darkSeaGreen;
			case  75 : return honeyDew;
			case  76 : return seaGreen;
			case  77 : return mediumSeaGreen;
			case  78 : return springGreen;
			case  79 : return mintCream;
			case  80 : return mediumSpringGreen;
			case  81 : return mediumAquaMarine;
			case  82 : return aquamarine;
			case  83 : return turquoise;
			case  84 : return lightSeaGreen;
			case  85 : return mediumTurquoise;
			// cyan, not its alias aqua, is returned for this slot. Both refer to equal colors.
			case  86 : return cyan;
			case  87 : return darkCyan;
			case  88 : return teal;
			case  89 : return darkSlateGray;
			case  90 : return paleTurquoise;
			case  91 : return lightCyan;
			case  92 : return azure;
			case  93 : return darkTurquoise;
			case  94 : return cadetBlue;
			case  95 : return powderBlue;
			case  96 : return lightBlue;
			case  97 : return deepSkyBlue;
			case  98 : return skyBlue;
			case  99 : return lightSkyBlue;
			case 100 : return steelBlue;
			case 101 : return dodgerBlue;
			case 102 : return lightSlateGray;
			case 103 : return slateGray;
			case 104 : return lightSteelBlue;
			case 105 : return cornflowerBlue;
			case 106 : return royalBlue;
			case 107 : return blue;
			case 108 : return mediumBlue;
			case 109 : return darkBlue;
			case 110 : return navy;
			case 111 : return midnightBlue;
			case 112 : return lavender;
			case 113 : return ghostWhite;
			case 114 : return slateBlue;
			case 115 : return lightSlateBlue;
			case 116 : return darkSlateBlue;
			case 117 : return mediumSlateBlue;
			case 118 : return mediumPurple;
			case 119 : return blueViolet;
			case 120 : return indigo;
			case 121 : return darkOrchid;
			case 122 : return darkViolet;
			case 123 : return mediumOrchid;
			// magenta, not its alias fuchsia, is returned for this slot.
			case 124 : return magenta;
			case 125 : return darkMagenta;
			case 126 : return purple;
			case 127 : return violet;
			case 128 : return plum;
			case 129 : return thistle;
			case 130 : return orchid;
			case 131 : return violetRed;
			case 132 : return mediumVioletRed;
			case 133 : return deepPink;
			case 134 : return hotPink;
			case 135 : return paleVioletRed;
			case 136 : return lavenderBlush;
			case 137 : return crimson;
			case 138 : return pink;
			case 139 : return lightPink;
			// Out-of-range indexes, including negatives, give null.
			default  : return null;
		}
	}

	/** Linear interpolate between a and b with coefficient t. */
	private static int lerpInt(double t, int a, int b) {
		// t is clamped to [0, 1], so the result always lies between a and b. Callers may pass any
		// t, including values outside the range.
		if(t <= 0.0)
			return a;
		if(t >= 1.0)
			return b;
		// The cast truncates toward zero. For example, t = 0.5, a = 0, b = 255 gives (int) 127.5 =
		// 127. With a = 255, b = 0 it gives (int) (-127.5 + 255) = 127 as well.
		return (int) (t * (b - a) + a);
	}

	/** Interpolate between color a and b with coefficient t. */
	public static Color lerpColor(double t, Color a, Color b) {
		// Alpha is interpolated along with red, green and blue, so blending an opaque color with
		// transparent fades it out. Each channel stays within 0..255 because lerpInt clamps t.
		// Both colors must be non-null, since their getters are called.
		return new Color(
			lerpInt(t, a.getRed(), b.getRed()),
			lerpInt(t, a.getGreen(), b.getGreen()),
			lerpInt(t, a.getBlue(), b.getBlue()),
			lerpInt(t, a.getAlpha(), b.getAlpha())
		);
	}

	/**
	 * Returns a new color with the same RGB and alpha fixed at 0x80 (128 of 255). Any alpha the
	 * input had is replaced, not scaled.
	 */
	public static Color semiTransparent(final Color color) {
		// The input must be non-null.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), 0x80);
	}
	
	/**
	 * Scales each RGB channel by d and truncates, for example 200 * 0.5 = 100. The result is
	 * always opaque, because the three-argument Color constructor sets alpha to 255 and drops the
	 * input's alpha. d must keep every channel within 0..255; a d above 1 that pushes a channel
	 * past 255, or a negative d, makes the Color constructor throw IllegalArgumentException.
	 */
	public static Color darker(final Color color, double d) {
		return new Color((int) (color.getRed() * d), (int) (color.getGreen() * d), (int) (color.getBlue() * d));	
	}
	
	/**
	 * Returns a fully saturated, fully bright color whose hue is taken from
	 * the position of index (modulo count) among count evenly spaced hues.
	 */
	public static Color spectrumColor(final int index, final int count) {
		// count must not be zero, or the int modulo throws ArithmeticException. For example, index
		// 5 with count 4 gives hue 1/4 = 0.25. A negative index gives a negative remainder: -1
		// with count 4 gives hue -0.25. getHSBColor uses only the fractional part of the hue, so
		// that equals hue 0.75, the same as index 3.
		return Color.getHSBColor(((float) (index % count)) / ((float) count), 1.0f, 1.0f);
	}
	
	/**
	 * Lazily filled set of the full resource paths listed in the textureFiles index. It stays null
	 * until the first texture lookup. These two fields must be declared before the Texture
	 * constants below. Static initializers run in text order, so if they came later, their initial
	 * values would be assigned after createTexture had already run, and textureResourcesReady
	 * would still hold its default false at that point, so every texture would get null URLs.
	 */
	private static Set<String> textureFiles = null;
	/**
	 * Set to false, and never back to true, once a listed texture cannot be resolved. After that,
	 * every lookup returns null.
	 */
	private static boolean textureResourcesReady = true;
	
	private static URL getTextureURL(final String path) {
		URL result = null;
		if(textureResourcesReady) {
			// The set is assigned before the read is attempted. If the index resource is absent or
			// unreadable, the set therefore stays empty and is not rebuilt on later calls, and
			// every texture lookup returns null.
			if(textureFiles == null) {
				textureFiles = new HashSet<String>();
				try {
					final InputStream in = UtilitiesColor.class.getClassLoader().getResourceAsStream("com/xj/anylogic/engine/presentation/textureFiles");
					// When the resource is absent, getResourceAsStream returns null and the
					// InputStreamReader constructor throws NullPointerException, which the catch
					// below absorbs.
					final LineNumberReader lnr = new LineNumberReader(new InputStreamReader(in));
					try {
						String line;
						while(null != (line = lnr.readLine())) {
							line = line.trim();
							// Blank lines and surrounding whitespace are ignored. Each remaining
							// line must be a full class-path-relative path in the form built
							// below, for example com/xj/anylogic/engine/textures/small/grass.png.
							// Duplicate lines collapse in the set.
							if(line.length() > 0)
								textureFiles.add(line);
						}
					}
					finally {
						// Closing the outer reader also closes the wrapped stream.
						lnr.close();
					}
				}
				catch(final Throwable t) {
					// All other failures are swallowed, which leaves the set as far as it was
					// filled before the error.
					Utils.processThreadDeath(t);	// do not hush thread deaths
				}
			}
			// path is relative to the textures folder and includes the size subfolder and
			// extension, as built by createTexture.
			final String fullPath = "com/xj/anylogic/engine/textures/" + path;
			// A path that is not listed in the index gives null without touching the class loader.
			if(textureFiles.contains(fullPath)) {
				result = UtilitiesColor.class.getClassLoader().getResource(fullPath);
				// A path that is listed but not loadable is treated as a sign that texture
				// resources as a whole are unavailable, so later lookups are skipped.
				if(result == null)
					textureResourcesReady = false;
			}
		}
		// Null means the texture file is not available.
		return result;
	}

	/**
	 * Builds a texture from the resource files named after baseName in four size or kind
	 * subfolders. The small image is PNG and the others are JPEG. The colors are passed through
	 * unchanged, and color3 may be null.
	 */
	private static Texture createTexture(String name, String baseName, Color color1, Color color2, Color color3, double averageScale) {
		URL small = getTextureURL("small/" + baseName + ".png");
		URL large = getTextureURL("large/" + baseName + ".jpg");
		URL normal = getTextureURL("normal/" + baseName + ".jpg");
		URL height = getTextureURL("height/" + baseName + ".jpg");
		// small and large stand in for each other when only one exists. If both are missing, both
		// stay null. normal and height have no fallback and may be null.
		if(small == null)
			small = large;
		else if(large == null)
			large = small;
		// This is called from static field initializers, so any exception here would fail the
		// initialization of the whole class.
		return new Texture(name, color1, color2, color3, small, large, normal, height, averageScale);
	}

	/** Grass texture with dark green as first tone, white as second tone, and no third tone. */
	public static final Texture grassTexture = createTexture("grassTexture","grass",darkGreen,white,null,0.125);

	/** Tarmac texture with gray as first tone, white as second tone, and no third tone. */
	public static final Texture tarmacTexture = createTexture("tarmacTexture","tarmac",gray,white,null,0.125);

	/** Sand texture with tan as first tone, white as second tone, and no third tone. */
	public static final Texture sandTexture = createTexture("sandTexture","sand",tan,white,null,0.125);

	/** Gravel texture with dark tan as first tone, white as second tone, and no third tone. */
	public static final Texture gravelTexture = createTexture("gravelTexture","gravel",tan.darker(),white,null,0.125);

	/** Red-brick texture with feldspar as first tone, white as second tone, and no third tone. */
	public static final Texture brickRedTexture = createTexture("brickRedTexture","brick-red",feldspar,white,null,0.125);

	/** White-brick texture with gray as first tone, white as second tone, and dark-gray as third tone. */
	public static final Texture brickWhiteTexture = createTexture("brickWhiteTexture","brick-white",gray,white,darkGray,0.125);

	/** Concrete texture with dark silver as first tone, white as second tone, and no third tone. */
	public static final Texture concreteTexture = createTexture("concreteTexture","concrete",silver.darker(),white,null,0.125);

	/** Ceramic-roof texture with saddle-brown as first tone, white as second tone, and feldspar as third tone. */
	public static final Texture roofCeramicTexture = createTexture("roofCeramicTexture","roof-ceramic",saddleBrown,white,feldspar,0.125);

	/** Metal-roof texture with silver as first tone, white as second tone, and white-smoke as third tone. */
	public static final Texture roofMetalTexture = createTexture("roofMetalTexture","roof-metal",silver,white,whiteSmoke,0.125);

	/** Water texture with teal as first tone, white as second tone, and light-cyan as third tone. */
	public static final Texture waterTexture = createTexture("waterTexture","water",teal,white,lightCyan,0.25);

	/** Wood-floor texture with burly-wood as first tone, white as second tone, and antique-white as third tone. */
	public static final Texture floorWoodTexture = createTexture("floorWoodTexture","floor-wood",burlyWood,white,antiqueWhite,0.25);

	/** Metal-floor texture with gray as first tone, white as second tone, and silver as third tone. */
	public static final Texture floorMetalTexture = createTexture("floorMetalTexture","floor-metal",gray,white,silver,0.125);

	/** Lino-floor texture with tan as first tone, white as second tone, and dark-khaki as third tone. */
	public static final Texture floorLinoTexture = createTexture("floorLinoTexture","floor-lino",tan,white,darkKhaki.darker(),0.125);

	/** Carpet-floor texture with gray as first tone, white as second tone, and no third tone. */
	public static final Texture floorCarpetTexture = createTexture("floorCarpetTexture","floor-carpet",gray,white,null,0.125);

	/** Earth texture with dark tan as first tone, white as second tone, and no third tone. */
	public static final Texture earthTexture = createTexture("earthTexture","earth",tan.darker(),white,null,0.125);

	/** Snow texture with silver as first tone, white as second tone, and gainsboro as third tone. */
	public static final Texture snowTexture = createTexture("snowTexture","snow",silver,white,gainsboro,0.125);
	
	/**
	 * Texture lookup by name. It must be declared after all texture fields so that the static
	 * block below sees them initialized. Keys are the names passed to createTexture, each of which
	 * matches its field name. A repeated name would overwrite the earlier entry.
	 */
	final static Map<String, Texture> texturesByName = new HashMap<String, Texture>();
	static {
		texturesByName.put(grassTexture.getName(), grassTexture);
		texturesByName.put(tarmacTexture.getName(), tarmacTexture);
		texturesByName.put(sandTexture.getName(), sandTexture);
		texturesByName.put(gravelTexture.getName(), gravelTexture);
		texturesByName.put(brickRedTexture.getName(), brickRedTexture);
		texturesByName.put(brickWhiteTexture.getName(), brickWhiteTexture);
		texturesByName.put(concreteTexture.getName(), concreteTexture);
		texturesByName.put(roofCeramicTexture.getName(), roofCeramicTexture);
		texturesByName.put(roofMetalTexture.getName(), roofMetalTexture);
		texturesByName.put(waterTexture.getName(), waterTexture);
		texturesByName.put(floorWoodTexture.getName(), floorWoodTexture);
		texturesByName.put(floorMetalTexture.getName(), floorMetalTexture);
		texturesByName.put(floorLinoTexture.getName(), floorLinoTexture);
		texturesByName.put(floorCarpetTexture.getName(), floorCarpetTexture);
		texturesByName.put(earthTexture.getName(), earthTexture);
		texturesByName.put(snowTexture.getName(), snowTexture);
	}
}
