/*
 * Maps lowercase color names to packed ARGB ints. Each of the two static get methods is a chain of
 * conditional expressions over the same names and six-digit hex values. The chain turns the first
 * matching name into a "#..." string and hands it to Color.parseColor. One overload puts a
 * caller-supplied two-digit alpha in front of the hex value, and the other gives a fully opaque
 * color. No state is shared and there is no call order to respect, but the two lists must be
 * edited together or the overloads will disagree about which names they know.
 */
package jp.co.dradetec.android004;

import android.graphics.Color;

/**
 * Class for easily referring to C#/HTML color names.
 * @remarks Syntax:Android:(1)Color.parseColor("#ffffff")<br>
 *                    :(2)getResources().getColor(R.color.green)<br>
 *                    :(3)Color.RED<br>
 *                    :(4)Color.argb(0x80, 0xaa, 0xaa, 0xaa)<br>
 *         CSharpColor class:CSharpColor.get("white","80")<br>
 *                         :CSharpColor.get("green")<br>
 *         Color names are lowercase.<br>
 *
 * HTML/C# color name:BasicColor<br>
 */
public class CSharpColor {
    /**
     * @fn static int get(String colorname,String ap)
     * @brief Return with the specified color name and alpha channel(16 binary)<br>
     *        Returns 0 for color names other than defined<br>
     * @param  colorname lowercase color name<br>
     * @param  ap Alpha channel value as two hex digits ("80"...etc.)<br>
     * @return return color(16 binary)(0x80000000) includes Alpha value<br>
     */
    static int  get(String colorname,String ap){
        // Names are tested top to bottom with exact, case-sensitive equals, so "White" falls
        // through to 0, and a null name throws NullPointerException at the first comparison. For
        // "white" with ap "80", the string "#80ffffff" is parsed as #AARRGGBB, giving 0x80FFFFFF,
        // which as a signed int is -2130706433. An ap that does not make an eight-digit string,
        // such as "8", makes Color.parseColor throw IllegalArgumentException. The unknown-name
        // branch never parses ap, so a bad alpha goes unnoticed there. Passing "00" gives 0 even
        // for known names, the same as the not-found result.
        return colorname.equals("white") ? Color.parseColor("#" + ap + "ffffff"):
                colorname.equals("snow") ? Color.parseColor("#" + ap + "fffafa"):
                colorname.equals("ghostwhite") ? Color.parseColor("#" + ap + "f8f8ff"):
                colorname.equals("mintcream") ? Color.parseColor("#" + ap + "f5fffa"):
                colorname.equals("azure") ? Color.parseColor("#" + ap + "f0ffff"):
                colorname.equals("ivory") ? Color.parseColor("#" + ap + "fffff0"):
                colorname.equals("floralwhite") ? Color.parseColor("#" + ap + "fffaf0"):
                colorname.equals("aliceblue") ? Color.parseColor("#" + ap + "f0f8ff"):
                colorname.equals("lavenderblush") ? Color.parseColor("#" + ap + "fff0f5"):
                colorname.equals("seashell") ? Color.parseColor("#" + ap + "fff5ee"):
                colorname.equals("whitesmoke") ? Color.parseColor("#" + ap + "f5f5f5"):
                colorname.equals("honeydew") ? Color.parseColor("#" + ap + "f0fff0"):
                colorname.equals("lightcyan") ? Color.parseColor("#" + ap + "e0ffff"):
                colorname.equals("lightyellow") ? Color.parseColor("#" + ap + "ffffe0"):
                colorname.equals("oldlace") ? Color.parseColor("#" + ap + "fdf5e6"):
                colorname.equals("cornsilk") ? Color.parseColor("#" + ap + "fff8dc"):
                colorname.equals("linen") ? Color.parseColor("#" + ap + "faf0e6"):
                colorname.equals("lemonchiffon") ? Color.parseColor("#" + ap + "fffacd"):
                colorname.equals("lightgoldenrodyellow") ? Color.parseColor("#" + ap + "fafad2"):
                colorname.equals("lavender") ? Color.parseColor("#" + ap + "e6e6fa"):
                colorname.equals("beige") ? Color.parseColor("#" + ap + "f5f5dc"):
                colorname.equals("mistyrose") ? Color.parseColor("#" + ap + "ffe4e1"):
                colorname.equals("papayawhip") ? Color.parseColor("#" + ap + "ffefd5"):
                colorname.equals("antiquewhite") ? Color.parseColor("#" + ap + "faebd7"):
                colorname.equals("blanchedalmond") ? Color.parseColor("#" + ap + "ffebcd"):
                colorname.equals("bisque") ? Color.parseColor("#" + ap + "ffe4c4"):
                colorname.equals("moccasin") ? Color.parseColor("#" + ap + "ffe4b5"):
                colorname.equals("gainsboro") ? Color.parseColor("#" + ap + "dcdcdc"):
                colorname.equals("peachpuff") ? Color.parseColor("#" + ap + "ffdab9"):
                colorname.equals("paleturquoise") ? Color.parseColor("#" + ap + "afeeee"):
                colorname.equals("navajowhite") ? Color.parseColor("#" + ap + "ffdead"):
                colorname.equals("pink") ? Color.parseColor("#" + ap + "ffc0cb"):
                colorname.equals("wheat") ? Color.parseColor("#" + ap + "f5deb3"):
                colorname.equals("palegoldenrod") ? Color.parseColor("#" + ap + "eee8aa"):
                colorname.equals("lightgray") ? Color.parseColor("#" + ap + "d3d3d3"):
                colorname.equals("lightpink") ? Color.parseColor("#" + ap + "ffb6c1"):
                colorname.equals("powderblue") ? Color.parseColor("#" + ap + "b0e0e6"):
                colorname.equals("thistle") ? Color.parseColor("#" + ap + "d8bfd8"):
                colorname.equals("lightblue") ? Color.parseColor("#" + ap + "add8e6"):
                colorname.equals("khaki") ? Color.parseColor("#" + ap + "f0e68c"):
                colorname.equals("violet") ? Color.parseColor("#" + ap + "ee82ee"):
                colorname.equals("plum") ? Color.parseColor("#" + ap + "dda0dd"):
                colorname.equals("aquamarine") ? Color.parseColor("#" + ap + "7fffd4"):
                colorname.equals("lightsteelblue") ? Color.parseColor("#" + ap + "b0c4de"):
                colorname.equals("lightskyblue") ? Color.parseColor("#" + ap + "87cefa"):
                colorname.equals("silver") ? Color.parseColor("#" + ap + "c0c0c0"):
                colorname.equals("skyblue") ? Color.parseColor("#" + ap + "87ceeb"):
                colorname.equals("palegreen") ? Color.parseColor("#" + ap + "98fb98"):
                colorname.equals("orchid") ? Color.parseColor("#" + ap + "da70d6"):
                colorname.equals("burlywood") ? Color.parseColor("#" + ap + "deb887"):
                colorname.equals("hotpink") ? Color.parseColor("#" + ap + "ff69b4"):
                colorname.equals("lightsalmon") ? Color.parseColor("#" + ap + "ffa07a"):
                colorname.equals("tan") ? Color.parseColor("#" + ap + "d2b48c"):
                colorname.equals("lightgreen") ? Color.parseColor("#" + ap + "90ee90"):
                colorname.equals("cyan") ? Color.parseColor("#" + ap + "00ffff"):
                colorname.equals("magenta") ? Color.parseColor("#" + ap + "ff00ff"):
                colorname.equals("fuchsia") ? Color.parseColor("#" + ap + "ff00ff"):
                colorname.equals("aqua") ? Color.parseColor("#" + ap + "00ffff"):
                colorname.equals("yellow") ? Color.parseColor("#" + ap + "ffff00"):
                colorname.equals("darkgray") ? Color.parseColor("#" + ap + "a9a9a9"):
                colorname.equals("darksalmon") ? Color.parseColor("#" + ap + "e9967a"):
                colorname.equals("sandybrown") ? Color.parseColor("#" + ap + "f4a460"):
                colorname.equals("lightcoral") ? Color.parseColor("#" + ap + "f08080"):
                colorname.equals("turquoise") ? Color.parseColor("#" + ap + "40e0d0"):
                colorname.equals("salmon") ? Color.parseColor("#" + ap + "fa8072"):
                colorname.equals("cornflowerblue") ? Color.parseColor("#" + ap + "6495ed"):
                colorname.equals("mediumturquoise") ? Color.parseColor("#" + ap + "48d1cc"):
                colorname.equals("mediumorchid") ? Color.parseColor("#" + ap + "ba55d3"):
                colorname.equals("darkkhaki") ? Color.parseColor("#" + ap + "bdb76b"):
                colorname.equals("mediumpurple") ? Color.parseColor("#" + ap + "9370db"):
                colorname.equals("palevioletred") ? Color.parseColor("#" + ap + "db7093"):
                colorname.equals("mediumaquamarine") ? Color.parseColor("#" + ap + "66cdaa"):
                colorname.equals("greenyellow") ? Color.parseColor("#" + ap + "adff2f"):
                colorname.equals("rosybrown") ? Color.parseColor("#" + ap + "bc8f8f"):
                colorname.equals("gold") ? Color.parseColor("#" + ap + "ffd700"):
                colorname.equals("darkseagreen") ? Color.parseColor("#" + ap + "8fbc8b"):
                colorname.equals("mediumslateblue") ? Color.parseColor("#" + ap + "7b68ee"):
                colorname.equals("coral") ? Color.parseColor("#" + ap + "ff7f50"):
                colorname.equals("deepskyblue") ? Color.parseColor("#" + ap + "00bfff"):
                colorname.equals("dodgerblue") ? Color.parseColor("#" + ap + "1e90ff"):
                colorname.equals("tomato") ? Color.parseColor("#" + ap + "ff6347"):
                colorname.equals("deeppink") ? Color.parseColor("#" + ap + "ff1493"):
                colorname.equals("orange") ? Color.parseColor("#" + ap + "ffa500"):
                colorname.equals("darkturquoise") ? Color.parseColor("#" + ap + "00ced1"):
                colorname.equals("goldenrod") ? Color.parseColor("#" + ap + "daa520"):
                colorname.equals("cadetblue") ? Color.parseColor("#" + ap + "5f9ea0"):
                colorname.equals("yellowgreen") ? Color.parseColor("#" + ap + "9acd32"):
                colorname.equals("lightslategray") ? Color.parseColor("#" + ap + "778899"):
                colorname.equals("blueviolet") ? Color.parseColor("#" + ap + "8a2be2"):
                colorname.equals("darkorchid") ? Color.parseColor("#" + ap + "9932cc"):
                colorname.equals("mediumspringgreen") ? Color.parseColor("#" + ap + "00fa9a"):
                colorname.equals("slateblue") ? Color.parseColor("#" + ap + "6a5acd"):
                colorname.equals("peru") ? Color.parseColor("#" + ap + "cd853f"):
                colorname.equals("royalblue") ? Color.parseColor("#" + ap + "4169e1"):
                colorname.equals("darkorange") ? Color.parseColor("#" + ap + "ff8c00"):
                colorname.equals("indianred") ? Color.parseColor("#" + ap + "cd5c5c"):
                colorname.equals("gray") ? Color.parseColor("#" + ap + "808080"):
                colorname.equals("slategray") ? Color.parseColor("#" + ap + "708090"):
                colorname.equals("chartreuse") ? Color.parseColor("#" + ap + "7fff00"):
                colorname.equals("springgreen") ? Color.parseColor("#" + ap + "00ff7f"):
                colorname.equals("lightseagreen") ? Color.parseColor("#" + ap + "20b2aa"):
                colorname.equals("steelblue") ? Color.parseColor("#" + ap + "4682b4"):
                colorname.equals("lawngreen") ? Color.parseColor("#" + ap + "7cfc00"):
                colorname.equals("darkviolet") ? Color.parseColor("#" + ap + "9400d3"):
                colorname.equals("mediumvioletred") ? Color.parseColor("#" + ap + "c71585"):
                colorname.equals("mediumseagreen") ? Color.parseColor("#" + ap + "3cb371"):
                colorname.equals("chocolate") ? Color.parseColor("#" + ap + "d2691e"):
                colorname.equals("darkgoldenrod") ? Color.parseColor("#" + ap + "b8860b"):
                colorname.equals("orangered") ? Color.parseColor("#" + ap + "ff4500"):
                colorname.equals("dimgray") ? Color.parseColor("#" + ap + "696969"):
                colorname.equals("limegreen") ? Color.parseColor("#" + ap + "32cd32"):
                colorname.equals("crimson") ? Color.parseColor("#" + ap + "dc143c"):
                colorname.equals("sienna") ? Color.parseColor("#" + ap + "a0522d"):
                colorname.equals("olivedrab") ? Color.parseColor("#" + ap + "6b8e23"):
                colorname.equals("darkmagenta") ? Color.parseColor("#" + ap + "8b008b"):
                colorname.equals("darkcyan") ? Color.parseColor("#" + ap + "008b8b"):
                colorname.equals("seagreen") ? Color.parseColor("#" + ap + "2e8b57"):
                colorname.equals("darkslateblue") ? Color.parseColor("#" + ap + "483d8b"):
                colorname.equals("teal") ? Color.parseColor("#" + ap + "008080"):
                colorname.equals("olive") ? Color.parseColor("#" + ap + "808000"):
                colorname.equals("purple") ? Color.parseColor("#" + ap + "800080"):
                colorname.equals("blue") ? Color.parseColor("#" + ap + "0000ff"):
                colorname.equals("lime") ? Color.parseColor("#" + ap + "00ff00"):
                colorname.equals("red") ? Color.parseColor("#" + ap + "ff0000"):
                colorname.equals("brown") ? Color.parseColor("#" + ap + "a52a2a"):
                colorname.equals("firebrick") ? Color.parseColor("#" + ap + "b22222"):
                colorname.equals("darkolivegreen") ? Color.parseColor("#" + ap + "556b2f"):
                colorname.equals("saddlebrown") ? Color.parseColor("#" + ap + "8b4513"):
                colorname.equals("forestgreen") ? Color.parseColor("#" + ap + "228b22"):
                colorname.equals("darkslategray") ? Color.parseColor("#" + ap + "2f4f4f"):
                colorname.equals("mediumblue") ? Color.parseColor("#" + ap + "0000cd"):
                colorname.equals("indigo") ? Color.parseColor("#" + ap + "4b0082"):
                colorname.equals("midnightblue") ? Color.parseColor("#" + ap + "191970"):
                colorname.equals("darkblue") ? Color.parseColor("#" + ap + "00008b"):
                colorname.equals("darkred") ? Color.parseColor("#" + ap + "8b0000"):
                colorname.equals("maroon") ? Color.parseColor("#" + ap + "800000"):
                colorname.equals("navy") ? Color.parseColor("#" + ap + "000080"):
                colorname.equals("green") ? Color.parseColor("#" + ap + "008000"):
                colorname.equals("darkgreen") ? Color.parseColor("#" + ap + "006400"):
                colorname.equals("black") ? Color.parseColor("#" + ap + "000000"):0;
    }



    /**
     * @fn static int get(String colorname)
     * @brief Returns 0 for color names other than those defined<br>
     * @param  colorname lowercase color name<br>
     * @return return color(16 binary)(0xff000000) fully opaque<br>
     */
    static int get(String colorname){
        // This chain matches the same way as the two-argument overload, but passes only "#rrggbb",
        // which Color.parseColor reads as fully opaque. For example, "red" becomes "#ff0000" and
        // returns 0xFFFF0000, which is -65536 as an int. Because alpha is always 0xff here, every
        // known name, "black" included (0xFF000000), returns a nonzero value. A result of 0
        // therefore always means the name was not matched. "magenta" and "fuchsia" share ff00ff,
        // and "cyan" and "aqua" share 00ffff, so a returned value cannot be mapped back to a
        // single name.
        return colorname.equals("white") ? Color.parseColor("#ffffff"):
                colorname.equals("snow") ? Color.parseColor("#fffafa"):
                colorname.equals("ghostwhite") ? Color.parseColor("#f8f8ff"):
                colorname.equals("mintcream") ? Color.parseColor("#f5fffa"):
                colorname.equals("azure") ? Color.parseColor("#f0ffff"):
                colorname.equals("ivory") ? Color.parseColor("#fffff0"):
                colorname.equals("floralwhite") ? Color.parseColor("#fffaf0"):
                colorname.equals("aliceblue") ? Color.parseColor("#f0f8ff"):
                colorname.equals("lavenderblush") ? Color.parseColor("#fff0f5"):
                colorname.equals("seashell") ? Color.parseColor("#fff5ee"):
                colorname.equals("whitesmoke") ? Color.parseColor("#f5f5f5"):
                colorname.equals("honeydew") ? Color.parseColor("#f0fff0"):
                colorname.equals("lightcyan") ? Color.parseColor("#e0ffff"):
                colorname.equals("lightyellow") ? Color.parseColor("#ffffe0"):
                colorname.equals("oldlace") ? Color.parseColor("#fdf5e6"):
                colorname.equals("cornsilk") ? Color.parseColor("#fff8dc"):
                colorname.equals("linen") ? Color.parseColor("#faf0e6"):
                colorname.equals("lemonchiffon") ? Color.parseColor("#fffacd"):
                colorname.equals("lightgoldenrodyellow") ? Color.parseColor("#fafad2"):
                colorname.equals("lavender") ? Color.parseColor("#e6e6fa"):
                colorname.equals("beige") ? Color.parseColor("#f5f5dc"):
                colorname.equals("mistyrose") ? Color.parseColor("#ffe4e1"):
                colorname.equals("papayawhip") ? Color.parseColor("#ffefd5"):
                colorname.equals("antiquewhite") ? Color.parseColor("#faebd7"):
                colorname.equals("blanchedalmond") ? Color.parseColor("#ffebcd"):
                colorname.equals("bisque") ? Color.parseColor("#ffe4c4"):
                colorname.equals("moccasin") ? Color.parseColor("#ffe4b5"):
                colorname.equals("gainsboro") ? Color.parseColor("#dcdcdc"):
                colorname.equals("peachpuff") ? Color.parseColor("#ffdab9"):
                colorname.equals("paleturquoise") ? Color.parseColor("#afeeee"):
                colorname.equals("navajowhite") ? Color.parseColor("#ffdead"):
                colorname.equals("pink") ? Color.parseColor("#ffc0cb"):
                colorname.equals("wheat") ? Color.parseColor("#f5deb3"):
                colorname.equals("palegoldenrod") ? Color.parseColor("#eee8aa"):
                colorname.equals("lightgray") ? Color.parseColor("#d3d3d3"):
                colorname.equals("lightpink") ? Color.parseColor("#ffb6c1"):
                colorname.equals("powderblue") ? Color.parseColor("#b0e0e6"):
                colorname.equals("thistle") ? Color.parseColor("#d8bfd8"):
                colorname.equals("lightblue") ? Color.parseColor("#add8e6"):
                colorname.equals("khaki") ? Color.parseColor("#f0e68c"):
                colorname.equals("violet") ? Color.parseColor("#ee82ee"):
                colorname.equals("plum") ? Color.parseColor("#dda0dd"):
                colorname.equals("aquamarine") ? Color.parseColor("#7fffd4"):
                colorname.equals("lightsteelblue") ? Color.parseColor("#b0c4de"):
                colorname.equals("lightskyblue") ? Color.parseColor("#87cefa"):
                colorname.equals("silver") ? Color.parseColor("#c0c0c0"):
                colorname.equals("skyblue") ? Color.parseColor("#87ceeb"):
                colorname.equals("palegreen") ? Color.parseColor("#98fb98"):
                colorname.equals("orchid") ? Color.parseColor("#da70d6"):
                colorname.equals("burlywood") ? Color.parseColor("#deb887"):
                colorname.equals("hotpink") ? Color.parseColor("#ff69b4"):
                colorname.equals("lightsalmon") ? Color.parseColor("#ffa07a"):
                colorname.equals("tan") ? Color.parseColor("#d2b48c"):
                colorname.equals("lightgreen") ? Color.parseColor("#90ee90"):
                colorname.equals("cyan") ? Color.parseColor("#00ffff"):
                colorname.equals("magenta") ? Color.parseColor("#ff00ff"):
                colorname.equals("fuchsia") ? Color.parseColor("#ff00ff"):
                colorname.equals("aqua") ? Color.parseColor("#00ffff"):
                colorname.equals("yellow") ? Color.parseColor("#ffff00"):
                colorname.equals("darkgray") ? Color.parseColor("#a9a9a9"):
                colorname.equals("darksalmon") ? Color.parseColor("#e9967a"):
                colorname.equals("sandybrown") ? Color.parseColor("#f4a460"):
                colorname.equals("lightcoral") ? Color.parseColor("#f08080"):
                colorname.equals("turquoise") ? Color.parseColor("#40e0d0"):
                colorname.equals("salmon") ? Color.parseColor("#fa8072"):
                colorname.equals("cornflowerblue") ? Color.parseColor("#6495ed"):
                colorname.equals("mediumturquoise") ? Color.parseColor("#48d1cc"):
                colorname.equals("mediumorchid") ? Color.parseColor("#ba55d3"):
                colorname.equals("darkkhaki") ? Color.parseColor("#bdb76b"):
                colorname.equals("mediumpurple") ? Color.parseColor("#9370db"):
                colorname.equals("palevioletred") ? Color.parseColor("#db7093"):
                colorname.equals("mediumaquamarine") ? Color.parseColor("#66cdaa"):
                colorname.equals("greenyellow") ? Color.parseColor("#adff2f"):
                colorname.equals("rosybrown") ? Color.parseColor("#bc8f8f"):
                colorname.equals("gold") ? Color.parseColor("#ffd700"):
                colorname.equals("darkseagreen") ? Color.parseColor("#8fbc8b"):
                colorname.equals("mediumslateblue") ? Color.parseColor("#7b68ee"):
                colorname.equals("coral") ? Color.parseColor("#ff7f50"):
                colorname.equals("deepskyblue") ? Color.parseColor("#00bfff"):
                colorname.equals("dodgerblue") ? Color.parseColor("#1e90ff"):
                colorname.equals("tomato") ? Color.parseColor("#ff6347"):
                colorname.equals("deeppink") ? Color.parseColor("#ff1493"):
                colorname.equals("orange") ? Color.parseColor("#ffa500"):
                colorname.equals("darkturquoise") ? Color.parseColor("#00ced1"):
                colorname.equals("goldenrod") ? Color.parseColor("#daa520"):
                colorname.equals("cadetblue") ? Color.parseColor("#5f9ea0"):
                colorname.equals("yellowgreen") ? Color.parseColor("#9acd32"):
                colorname.equals("lightslategray") ? Color.parseColor("#778899"):
                colorname.equals("blueviolet") ? Color.parseColor("#8a2be2"):
                colorname.equals("darkorchid") ? Color.parseColor("#9932cc"):
                colorname.equals("mediumspringgreen") ? Color.parseColor("#00fa9a"):
                colorname.equals("slateblue") ? Color.parseColor("#6a5acd"):
                colorname.equals("peru") ? Color.parseColor("#cd853f"):
                colorname.equals("royalblue") ? Color.parseColor("#4169e1"):
                colorname.equals("darkorange") ? Color.parseColor("#ff8c00"):
                colorname.equals("indianred") ? Color.parseColor("#cd5c5c"):
                colorname.equals("gray") ? Color.parseColor("#808080"):
                colorname.equals("slategray") ? Color.parseColor("#708090"):
                colorname.equals("chartreuse") ? Color.parseColor("#7fff00"):
                colorname.equals("springgreen") ? Color.parseColor("#00ff7f"):
                colorname.equals("lightseagreen") ? Color.parseColor("#20b2aa"):
                colorname.equals("steelblue") ? Color.parseColor("#4682b4"):
                colorname.equals("lawngreen") ? Color.parseColor("#7cfc00"):
                colorname.equals("darkviolet") ? Color.parseColor("#9400d3"):
                colorname.equals("mediumvioletred") ? Color.parseColor("#c71585"):
                colorname.equals("mediumseagreen") ? Color.parseColor("#3cb371"):
                colorname.equals("chocolate") ? Color.parseColor("#d2691e"):
                colorname.equals("darkgoldenrod") ? Color.parseColor("#b8860b"):
                colorname.equals("orangered") ? Color.parseColor("#ff4500"):
                colorname.equals("dimgray") ? Color.parseColor("#696969"):
                colorname.equals("limegreen") ? Color.parseColor("#32cd32"):
                colorname.equals("crimson") ? Color.parseColor("#dc143c"):
                colorname.equals("sienna") ? Color.parseColor("#a0522d"):
                colorname.equals("olivedrab") ? Color.parseColor("#6b8e23"):
                colorname.equals("darkmagenta") ? Color.parseColor("#8b008b"):
                colorname.equals("darkcyan") ? Color.parseColor("#008b8b"):
                colorname.equals("seagreen") ? Color.parseColor("#2e8b57"):
                colorname.equals("darkslateblue") ? Color.parseColor("#483d8b"):
                colorname.equals("teal") ? Color.parseColor("#008080"):
                colorname.equals("olive") ? Color.parseColor("#808000"):
                colorname.equals("purple") ? Color.parseColor("#800080"):
                colorname.equals("blue") ? Color.parseColor("#0000ff"):
                colorname.equals("lime") ? Color.parseColor("#00ff00"):
                colorname.equals("red") ? Color.parseColor("#ff0000"):
                colorname.equals("brown") ? Color.parseColor("#a52a2a"):
                colorname.equals("firebrick") ? Color.parseColor("#b22222"):
                colorname.equals("darkolivegreen") ? Color.parseColor("#556b2f"):
                colorname.equals("saddlebrown") ? Color.parseColor("#8b4513"):
                colorname.equals("forestgreen") ? Color.parseColor("#228b22"):
                colorname.equals("darkslategray") ? Color.parseColor("#2f4f4f"):
                colorname.equals("mediumblue") ? Color.parseColor("#0000cd"):
                colorname.equals("indigo") ? Color.parseColor("#4b0082"):
                colorname.equals("midnightblue") ? Color.parseColor("#191970"):
                colorname.equals("darkblue") ? Color.parseColor("#00008b"):
                colorname.equals("darkred") ? Color.parseColor("#8b0000"):
                colorname.equals("maroon") ? Color.parseColor("#800000"):
                colorname.equals("navy") ? Color.parseColor("#000080"):
                colorname.equals("green") ? Color.parseColor("#008000"):
                colorname.equals("darkgreen") ? Color.parseColor("#006400"):
                colorname.equals("black") ? Color.parseColor("#000000"):0;
    }

}
