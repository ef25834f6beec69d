/*
 * Pairs each int[] of attribute ids with the int constants named after it, which give positions
 * inside that same array: styleable1Attr26 is 26, and styleable1[26] holds the id it selects. The
 * arrays are declared without initializers and filled once in the static block when the class is
 * initialized. The index constants are separate from the arrays and only mean something with the
 * array whose name they share. Each array lists its ids in ascending order, and no constant names
 * a position past its array's last element.
 */
package app.attrs;

/*
 * Attribute id arrays of styleables, each followed by the indices of its
 * attributes within that array.
 */
public final class AttrIds {
    /**
     * 29 ids at positions 0 to 28, with constants for only 18 of them; styleable1Attr28 names the
     * last element.
     */
    public static final int[] styleable1;
    /**
     * These are compile-time constants, so javac copies their values into classes that use them,
     * and such classes keep the old number until they are recompiled after a change here.
     */
    public static final int styleable1Attr0 = 0;
    public static final int styleable1Attr1 = 1;
    public static final int styleable1Attr2 = 2;
    public static final int styleable1Attr3 = 3;
    /**
     * Positions 4 to 6 have no constant, so code reading them would have to use a bare index or a
     * new constant equal to the position.
     */
    public static final int styleable1Attr7 = 7;
    public static final int styleable1Attr9 = 9;
    public static final int styleable1Attr10 = 10;
    public static final int styleable1Attr12 = 12;
    public static final int styleable1Attr13 = 13;
    public static final int styleable1Attr14 = 14;
    public static final int styleable1Attr15 = 15;
    public static final int styleable1Attr17 = 17;
    public static final int styleable1Attr20 = 20;
    /**
     * Element 22 is 2130903247, which also sits at position 4 of styleable28 and position 17 of
     * styleable31, so the same id needs a different constant in each array.
     */
    public static final int styleable1Attr22 = 22;
    public static final int styleable1Attr25 = 25;
    public static final int styleable1Attr26 = 26;
    public static final int styleable1Attr27 = 27;
    public static final int styleable1Attr28 = 28;
    /**
     * Single-id array; styleable2Attr0 reads its only element, which is the same id that opens
     * styleable19.
     */
    public static final int[] styleable2;
    public static final int styleable2Attr0 = 0;
    public static final int[] styleable3;
    public static final int styleable3Attr0 = 0;
    /**
     * Zero-length array with no index constants; reading any index of it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleable4;
    /**
     * Six ids, with no constant for position 1. Id 2130903290 is at position 4 here but at
     * position 26 in styleable1, so styleable5Attr4 and styleable1Attr26 reach the same id through
     * different arrays.
     */
    public static final int[] styleable5;
    public static final int styleable5Attr0 = 0;
    public static final int styleable5Attr2 = 2;
    public static final int styleable5Attr3 = 3;
    public static final int styleable5Attr4 = 4;
    public static final int styleable5Attr5 = 5;
    /**
     * Two ids, and no index constants declared for either.
     */
    public static final int[] styleable6;
    /**
     * Eight ids, and each position from 0 to 7 has its own constant.
     */
    public static final int[] styleable7;
    public static final int styleable7Attr0 = 0;
    public static final int styleable7Attr1 = 1;
    public static final int styleable7Attr2 = 2;
    public static final int styleable7Attr3 = 3;
    public static final int styleable7Attr4 = 4;
    public static final int styleable7Attr5 = 5;
    public static final int styleable7Attr6 = 6;
    public static final int styleable7Attr7 = 7;
    /**
     * Also zero-length with no constants, like styleable4.
     */
    public static final int[] styleable8;
    /**
     * Four ids; the constants start at 1, so element 0 has none.
     */
    public static final int[] styleable9;
    public static final int styleable9Attr1 = 1;
    public static final int styleable9Attr2 = 2;
    public static final int styleable9Attr3 = 3;
    public static final int[] styleable10;
    public static final int styleable10Attr0 = 0;
    public static final int styleable10Attr1 = 1;
    public static final int styleable10Attr2 = 2;
    public static final int styleable10Attr3 = 3;
    /**
     * Seven ids, each with a constant; its first id also opens styleable12, where no constant
     * names position 0.
     */
    public static final int[] styleable11;
    public static final int styleable11Attr0 = 0;
    public static final int styleable11Attr1 = 1;
    public static final int styleable11Attr2 = 2;
    public static final int styleable11Attr3 = 3;
    public static final int styleable11Attr4 = 4;
    public static final int styleable11Attr5 = 5;
    public static final int styleable11Attr6 = 6;
    /**
     * 22 ids at positions 0 to 21; constants cover 1 to 15, 18 and 19, leaving 0, 16, 17, 20 and
     * 21 without one.
     */
    public static final int[] styleable12;
    public static final int styleable12Attr1 = 1;
    public static final int styleable12Attr2 = 2;
    public static final int styleable12Attr3 = 3;
    public static final int styleable12Attr4 = 4;
    public static final int styleable12Attr5 = 5;
    public static final int styleable12Attr6 = 6;
    public static final int styleable12Attr7 = 7;
    public static final int styleable12Attr8 = 8;
    public static final int styleable12Attr9 = 9;
    public static final int styleable12Attr10 = 10;
    public static final int styleable12Attr11 = 11;
    public static final int styleable12Attr12 = 12;
    public static final int styleable12Attr13 = 13;
    public static final int styleable12Attr14 = 14;
    public static final int styleable12Attr15 = 15;
    public static final int styleable12Attr18 = 18;
    public static final int styleable12Attr19 = 19;
    /**
     * 127 ids at positions 0 to 126, the largest array here; constants name 0, 1, 86 and the run
     * 116 to 126, where 126 is the last element.
     */
    public static final int[] styleable13;
    public static final int styleable13Attr0 = 0;
    public static final int styleable13Attr1 = 1;
    public static final int styleable13Attr86 = 86;
    public static final int styleable13Attr116 = 116;
    public static final int styleable13Attr117 = 117;
    public static final int styleable13Attr118 = 118;
    public static final int styleable13Attr119 = 119;
    public static final int styleable13Attr120 = 120;
    public static final int styleable13Attr121 = 121;
    public static final int styleable13Attr122 = 122;
    public static final int styleable13Attr123 = 123;
    public static final int styleable13Attr124 = 124;
    public static final int styleable13Attr125 = 125;
    public static final int styleable13Attr126 = 126;
    public static final int[] styleable14;
    public static final int styleable14Attr0 = 0;
    /**
     * Four ids, with a constant for every position.
     */
    public static final int[] styleable15;
    public static final int styleable15Attr0 = 0;
    public static final int styleable15Attr1 = 1;
    public static final int styleable15Attr2 = 2;
    public static final int styleable15Attr3 = 3;
    public static final int[] styleable16;
    public static final int styleable16Attr0 = 0;
    public static final int styleable16Attr1 = 1;
    public static final int styleable16Attr2 = 2;
    public static final int styleable16Attr3 = 3;
    /**
     * Eight ids with no index constants declared.
     */
    public static final int[] styleable17;
    /**
     * Nine ids, and each position from 0 to 8 has a constant.
     */
    public static final int[] styleable18;
    public static final int styleable18Attr0 = 0;
    public static final int styleable18Attr1 = 1;
    public static final int styleable18Attr2 = 2;
    public static final int styleable18Attr3 = 3;
    public static final int styleable18Attr4 = 4;
    public static final int styleable18Attr5 = 5;
    public static final int styleable18Attr6 = 6;
    public static final int styleable18Attr7 = 7;
    public static final int styleable18Attr8 = 8;
    /**
     * Four ids without constants; its first id is also styleable2's only element.
     */
    public static final int[] styleable19;
    public static final int[] styleable20;
    public static final int styleable20Attr0 = 0;
    public static final int styleable20Attr1 = 1;
    /**
     * Six ids with a constant for each position.
     */
    public static final int[] styleable21;
    public static final int styleable21Attr0 = 0;
    public static final int styleable21Attr1 = 1;
    public static final int styleable21Attr2 = 2;
    public static final int styleable21Attr3 = 3;
    public static final int styleable21Attr4 = 4;
    public static final int styleable21Attr5 = 5;
    /**
     * 23 ids at positions 0 to 22, and every one of them has a constant, so styleable22Attr22 is
     * the last element.
     */
    public static final int[] styleable22;
    public static final int styleable22Attr0 = 0;
    public static final int styleable22Attr1 = 1;
    public static final int styleable22Attr2 = 2;
    public static final int styleable22Attr3 = 3;
    public static final int styleable22Attr4 = 4;
    public static final int styleable22Attr5 = 5;
    public static final int styleable22Attr6 = 6;
    public static final int styleable22Attr7 = 7;
    public static final int styleable22Attr8 = 8;
    public static final int styleable22Attr9 = 9;
    public static final int styleable22Attr10 = 10;
    public static final int styleable22Attr11 = 11;
    public static final int styleable22Attr12 = 12;
    public static final int styleable22Attr13 = 13;
    public static final int styleable22Attr14 = 14;
    public static final int styleable22Attr15 = 15;
    public static final int styleable22Attr16 = 16;
    public static final int styleable22Attr17 = 17;
    public static final int styleable22Attr18 = 18;
    public static final int styleable22Attr19 = 19;
    public static final int styleable22Attr20 = 20;
    public static final int styleable22Attr21 = 21;
    public static final int styleable22Attr22 = 22;
    /**
     * Nine ids; only positions 1, 5, 7 and 8 have constants, and 8 is the last element.
     */
    public static final int[] styleable23;
    public static final int styleable23Attr1 = 1;
    public static final int styleable23Attr5 = 5;
    public static final int styleable23Attr7 = 7;
    public static final int styleable23Attr8 = 8;
    /**
     * Three ids; the middle position 1 has no constant.
     */
    public static final int[] styleable24;
    public static final int styleable24Attr0 = 0;
    public static final int styleable24Attr2 = 2;
    /**
     * One id, and no constant for it.
     */
    public static final int[] styleable25;
    public static final int[] styleable26;
    public static final int styleable26Attr0 = 0;
    public static final int styleable26Attr1 = 1;
    /**
     * 17 ids at positions 0 to 16, each with a constant.
     */
    public static final int[] styleable27;
    public static final int styleable27Attr0 = 0;
    public static final int styleable27Attr1 = 1;
    public static final int styleable27Attr2 = 2;
    public static final int styleable27Attr3 = 3;
    public static final int styleable27Attr4 = 4;
    public static final int styleable27Attr5 = 5;
    public static final int styleable27Attr6 = 6;
    public static final int styleable27Attr7 = 7;
    public static final int styleable27Attr8 = 8;
    public static final int styleable27Attr9 = 9;
    public static final int styleable27Attr10 = 10;
    public static final int styleable27Attr11 = 11;
    public static final int styleable27Attr12 = 12;
    public static final int styleable27Attr13 = 13;
    public static final int styleable27Attr14 = 14;
    public static final int styleable27Attr15 = 15;
    public static final int styleable27Attr16 = 16;
    /**
     * Five ids, all with constants; position 4 holds the id also found at styleable1[22] and
     * styleable31[17].
     */
    public static final int[] styleable28;
    public static final int styleable28Attr0 = 0;
    public static final int styleable28Attr1 = 1;
    public static final int styleable28Attr2 = 2;
    public static final int styleable28Attr3 = 3;
    public static final int styleable28Attr4 = 4;
    /**
     * 14 ids, and no constants declared for any of them.
     */
    public static final int[] styleable29;
    /**
     * 16 ids; constants name 0 to 2 and 10 to 15, leaving positions 3 to 9 without one.
     */
    public static final int[] styleable30;
    public static final int styleable30Attr0 = 0;
    public static final int styleable30Attr1 = 1;
    public static final int styleable30Attr2 = 2;
    public static final int styleable30Attr10 = 10;
    public static final int styleable30Attr11 = 11;
    public static final int styleable30Attr12 = 12;
    public static final int styleable30Attr13 = 13;
    public static final int styleable30Attr14 = 14;
    public static final int styleable30Attr15 = 15;
    /**
     * 30 ids at positions 0 to 29; every position except 1 has a constant.
     */
    public static final int[] styleable31;
    public static final int styleable31Attr0 = 0;
    public static final int styleable31Attr2 = 2;
    public static final int styleable31Attr3 = 3;
    public static final int styleable31Attr4 = 4;
    public static final int styleable31Attr5 = 5;
    public static final int styleable31Attr6 = 6;
    public static final int styleable31Attr7 = 7;
    public static final int styleable31Attr8 = 8;
    public static final int styleable31Attr9 = 9;
    public static final int styleable31Attr10 = 10;
    public static final int styleable31Attr11 = 11;
    public static final int styleable31Attr12 = 12;
    public static final int styleable31Attr13 = 13;
    public static final int styleable31Attr14 = 14;
    public static final int styleable31Attr15 = 15;
    public static final int styleable31Attr16 = 16;
    public static final int styleable31Attr17 = 17;
    public static final int styleable31Attr18 = 18;
    public static final int styleable31Attr19 = 19;
    public static final int styleable31Attr20 = 20;
    public static final int styleable31Attr21 = 21;
    public static final int styleable31Attr22 = 22;
    public static final int styleable31Attr23 = 23;
    public static final int styleable31Attr24 = 24;
    public static final int styleable31Attr25 = 25;
    public static final int styleable31Attr26 = 26;
    public static final int styleable31Attr27 = 27;
    public static final int styleable31Attr28 = 28;
    public static final int styleable31Attr29 = 29;
    /**
     * Five ids, with constants only for the first and last positions, 0 and 4.
     */
    public static final int[] styleable32;
    public static final int styleable32Attr0 = 0;
    public static final int styleable32Attr4 = 4;
    public static final int[] styleable33;
    public static final int styleable33Attr0 = 0;
    public static final int styleable33Attr1 = 1;
    public static final int styleable33Attr2 = 2;
    public static final int[] styleable34;
    public static final int styleable34Attr0 = 0;
    public static final int styleable34Attr1 = 1;
    public static final int styleable34Attr2 = 2;

    static {
        // The order of the literals fixes each id's position, so inserting or removing an id moves
        // every later element. Every constant at or after that spot must then be shifted by hand
        // to keep pointing at the same id.
        styleable1 = new int[]{2130903094, 2130903095, 2130903096, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144,
                2130903145, 2130903147, 2130903152, 2130903153, 2130903172, 2130903192, 2130903193, 2130903194,
                2130903195, 2130903196, 2130903203, 2130903206, 2130903226, 2130903234, 2130903247, 2130903251,
                2130903252, 2130903287, 2130903290, 2130903318, 2130903327};
        // final on the field fixes only the reference, not the elements: a write such as
        // styleable2[0] = x would change the value every reader of the field sees.
        styleable2 = new int[]{16842931};
        styleable3 = new int[]{16843071};
        // new int[0] gives a real empty array rather than null, so code asking for its length gets
        // 0.
        styleable4 = new int[0];
        styleable5 = new int[]{2130903094, 2130903095, 2130903123, 2130903192, 2130903290, 2130903327};
        styleable6 = new int[]{2130903174, 2130903204};
        styleable7 = new int[]{16842994, 2130903108, 2130903109, 2130903215, 2130903216, 2130903231, 2130903273, 2130903274};
        styleable8 = new int[0];
        styleable9 = new int[]{16843033, 2130903283, 2130903316, 2130903317};
        styleable10 = new int[]{16843074, 2130903313, 2130903314, 2130903315};
        styleable11 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        styleable12 = new int[]{16842804, 2130903089, 2130903090, 2130903091, 2130903092, 2130903093, 2130903157, 2130903158,
                2130903159, 2130903160, 2130903162, 2130903163, 2130903164, 2130903165, 2130903173, 2130903177,
                2130903179, 2130903188, 2130903208, 2130903210, 2130903296, 2130903307};
        // To keep the ids ascending, a new id goes in at its sorted position, which renumbers
        // every later position and so also the constants 86 and 116 to 126.
        styleable13 = new int[]{16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
                2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054,
                2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062,
                2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070,
                2130903071, 2130903072, 2130903076, 2130903078, 2130903079, 2130903080, 2130903081, 2130903088,
                2130903100, 2130903101, 2130903102, 2130903103, 2130903104, 2130903105, 2130903111, 2130903112,
                2130903118, 2130903119, 2130903127, 2130903128, 2130903129, 2130903130, 2130903131, 2130903132,
                2130903133, 2130903134, 2130903135, 2130903137, 2130903146, 2130903149, 2130903150, 2130903151,
                2130903154, 2130903156, 2130903167, 2130903168, 2130903169, 2130903170, 2130903171, 2130903194,
                2130903202, 2130903211, 2130903212, 2130903213, 2130903214, 2130903217, 2130903218, 2130903219,
                2130903220, 2130903221, 2130903222, 2130903223, 2130903224, 2130903225, 2130903242, 2130903243,
                2130903244, 2130903246, 2130903248, 2130903256, 2130903257, 2130903258, 2130903259, 2130903263,
                2130903266, 2130903267, 2130903268, 2130903276, 2130903277, 2130903294, 2130903297, 2130903298,
                2130903299, 2130903300, 2130903301, 2130903302, 2130903303, 2130903304, 2130903305, 2130903306,
                2130903328, 2130903329, 2130903330, 2130903331, 2130903337, 2130903339, 2130903340, 2130903341,
                2130903342, 2130903343, 2130903344, 2130903345, 2130903346, 2130903347, 2130903348};
        styleable14 = new int[]{2130903082};
        styleable15 = new int[]{16843016, 2130903115, 2130903116, 2130903117};
        styleable16 = new int[]{16843015, 2130903106, 2130903113, 2130903114};
        styleable17 = new int[]{2130903086, 2130903087, 2130903099, 2130903126, 2130903161, 2130903190, 2130903275, 2130903309};
        styleable18 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903153, 2130903155, 2130903229, 2130903271};
        styleable19 = new int[]{16842931, 16842996, 16842997, 16843137};
        styleable20 = new int[]{16843436, 16843437};
        styleable21 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // The first 13 ids are the smaller values and the last 10 the larger, matching
        // styleable22Attr0 through Attr12 and Attr13 through Attr22.
        styleable22 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130903053, 2130903073, 2130903074, 2130903084, 2130903139,
                2130903197, 2130903198, 2130903236, 2130903270, 2130903332};
        styleable23 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903249, 2130903285};
        styleable24 = new int[]{16843126, 16843465, 2130903237};
        styleable25 = new int[]{2130903284};
        styleable26 = new int[]{2130903238, 2130903241};
        styleable27 = new int[]{16842970, 16843039, 16843296, 16843364, 2130903122, 2130903138, 2130903148, 2130903191,
                2130903199, 2130903209, 2130903253, 2130903254, 2130903261, 2130903262, 2130903286, 2130903291,
                2130903338};
        styleable28 = new int[]{16842930, 16843126, 16843131, 16843362, 2130903247};
        styleable29 = new int[]{16843044, 16843045, 16843074, 2130903272, 2130903282, 2130903292, 2130903293, 2130903295,
                2130903310, 2130903311, 2130903312, 2130903333, 2130903334, 2130903335};
        // 12 smaller ids are followed by 4 larger ones, and the positions without constants, 3 to
        // 9, all fall in the smaller group.
        styleable30 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130903179, 2130903188, 2130903296, 2130903307};
        styleable31 = new int[]{16842927, 16843072, 2130903107, 2130903124, 2130903125, 2130903140, 2130903141, 2130903142,
                2130903143, 2130903144, 2130903145, 2130903226, 2130903227, 2130903228, 2130903230, 2130903232,
                2130903233, 2130903247, 2130903287, 2130903288, 2130903289, 2130903318, 2130903319, 2130903320,
                2130903321, 2130903322, 2130903323, 2130903324, 2130903325, 2130903326};
        styleable32 = new int[]{16842752, 16842970, 2130903239, 2130903240, 2130903308};
        styleable33 = new int[]{16842964, 2130903097, 2130903098};
        styleable34 = new int[]{16842960, 16842994, 16842995};
    }
}
