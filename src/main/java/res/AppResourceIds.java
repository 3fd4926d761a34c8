/*
 * Holds integer resource identifiers as compile-time constants, sorted into nested holder classes
 * by the kind of resource their names give, plus styleable attribute arrays and the index
 * constants used to read values by position. None of the classes has state or behavior; each is
 * final with a private constructor and serves only as a namespace. Because a static final int
 * initialized with a literal is a constant expression, Java copies its value into every class that
 * reads it, so a changed value only reaches callers that are recompiled.
 */
package res;

/**
 * Constants are reached through the nested classes, for example AppResourceIds.ColorIds.colorIdA;
 * the outer class itself declares none.
 */
public final class AppResourceIds {
    /**
     * Several of these values also appear inside the StyleableIds arrays, so a change here has to
     * be matched there: attrIdC to attrIdH equal the first six entries of styleableAttrsG, and
     * attrIdB, attrIdI, attrIdJ, attrIdK and attrIdL equal entries 5 through 9 of styleableAttrsO.
     */
    public static final class AttrIds {
        public static final int attrIdA = 2130903090;
        public static final int attrIdB = 2130903504;
        public static final int attrIdC = 2130903506;
        public static final int attrIdD = 2130903507;
        public static final int attrIdE = 2130903508;
        public static final int attrIdF = 2130903509;
        public static final int attrIdG = 2130903510;
        public static final int attrIdH = 2130903511;
        public static final int attrIdI = 2130903513;
        public static final int attrIdJ = 2130903514;
        public static final int attrIdK = 2130903515;
        public static final int attrIdL = 2130904172;

        /**
         * Private so the holder cannot be instantiated; every nested class and the outer class
         * follow the same pattern.
         */
        private AttrIds() {
        }
    }

    public static final class BoolIds {
        public static final int boolIdA = 2131034699;
        public static final int boolIdB = 2131034700;
        public static final int boolIdC = 2131034718;
        public static final int boolIdD = 2131034720;

        private BoolIds() {
        }
    }

    public static final class ColorIds {
        public static final int colorIdA = 2131099740;
        public static final int colorIdB = 2131099741;
        public static final int colorIdC = 2131099742;
        public static final int colorIdD = 2131099743;
        public static final int colorIdE = 2131099744;
        public static final int colorIdF = 2131099745;
        public static final int colorIdG = 2131099746;
        public static final int colorIdH = 2131100201;
        public static final int colorIdI = 2131100202;
        public static final int colorIdJ = 2131100203;
        public static final int colorIdK = 2131100204;
        public static final int colorIdL = 2131100205;
        public static final int colorIdM = 2131100206;
        public static final int colorIdN = 2131100207;
        public static final int colorIdO = 2131100208;
        public static final int colorIdP = 2131100209;
        public static final int colorIdQ = 2131100210;
        public static final int colorIdR = 2131100211;
        public static final int colorIdS = 2131100212;
        public static final int colorIdT = 2131100213;
        public static final int colorIdU = 2131100214;
        public static final int colorIdV = 2131100215;

        private ColorIds() {
        }
    }

    /**
     * Not a dense sequence: dimenIdH is 2131165356 and dimenIdI is 2131165358, so code must not
     * derive one constant from another by adding an offset.
     */
    public static final class DimenIds {
        public static final int dimenIdA = 2131165349;
        public static final int dimenIdB = 2131165350;
        public static final int dimenIdC = 2131165351;
        public static final int dimenIdD = 2131165352;
        public static final int dimenIdE = 2131165353;
        public static final int dimenIdF = 2131165354;
        public static final int dimenIdG = 2131165355;
        public static final int dimenIdH = 2131165356;
        public static final int dimenIdI = 2131165358;
        public static final int dimenIdJ = 2131165359;
        public static final int dimenIdK = 2131165360;
        public static final int dimenIdL = 2131165361;

        private DimenIds() {
        }
    }

    /**
     * Declared in name order, not value order: drawableIdAA and drawableIdAB come right after
     * drawableIdA but hold the two largest values, 2131231200 and 2131231201.
     */
    public static final class DrawableIds {
        public static final int drawableIdA = 2131230779;
        public static final int drawableIdAA = 2131231200;
        public static final int drawableIdAB = 2131231201;
        public static final int drawableIdB = 2131230781;
        public static final int drawableIdC = 2131230782;
        public static final int drawableIdD = 2131230788;
        public static final int drawableIdE = 2131230789;
        public static final int drawableIdF = 2131230804;
        public static final int drawableIdG = 2131230815;
        public static final int drawableIdH = 2131230841;
        public static final int drawableIdI = 2131230918;
        public static final int drawableIdJ = 2131230941;
        public static final int drawableIdK = 2131230943;
        public static final int drawableIdL = 2131230955;
        public static final int drawableIdM = 2131230958;
        public static final int drawableIdN = 2131230972;
        public static final int drawableIdO = 2131230973;
        public static final int drawableIdP = 2131231048;
        public static final int drawableIdQ = 2131231050;
        public static final int drawableIdR = 2131231051;
        public static final int drawableIdS = 2131231052;
        public static final int drawableIdT = 2131231090;
        public static final int drawableIdU = 2131231091;
        public static final int drawableIdV = 2131231175;
        public static final int drawableIdW = 2131231176;
        public static final int drawableIdX = 2131231177;
        public static final int drawableIdY = 2131231184;
        public static final int drawableIdZ = 2131231185;

        private DrawableIds() {
        }
    }

    public static final class IdIds {
        public static final int idIdA = 2131296305;

        private IdIds() {
        }
    }

    public static final class LayoutIds {
        public static final int layoutIdA = 2131427433;
        public static final int layoutIdB = 2131427434;
        public static final int layoutIdC = 2131427435;
        public static final int layoutIdD = 2131427436;
        public static final int layoutIdE = 2131427437;
        public static final int layoutIdF = 2131427438;

        private LayoutIds() {
        }
    }

    public static final class MipmapIds {
        public static final int mipmapIdA = 2131755247;

        private MipmapIds() {
        }
    }

    /**
     * Two consecutive runs: stringIdA to stringIdE, then stringIdF and stringIdG.
     */
    public static final class StringIds {
        public static final int stringIdA = 2131821024;
        public static final int stringIdB = 2131821025;
        public static final int stringIdC = 2131821026;
        public static final int stringIdD = 2131821027;
        public static final int stringIdE = 2131821028;
        public static final int stringIdF = 2131821353;
        public static final int stringIdG = 2131821354;

        private StringIds() {
        }
    }

    /**
     * Each int[] lists attribute ids in ascending numeric order, and each index constant is a
     * position within an array, so inserting, removing or reordering entries shifts what the
     * matching indexes read. The index values fall into runs 0 to 11 (styleableIndexA to
     * styleableIndexL), 0 to 4 (Bb to Ff), 0 to 6 (H2 to N2), 0 to 1 (N and O) and 0 to 9 (P to
     * Y). Their lengths of 12, 5, 7, 2 and 10 equal the lengths of styleableAttrsZ, A, G, M and O.
     */
    public static final class StyleableIds {
        /**
         * Five entries, so positions 0 to 4; position 3 holds the same value as AttrIds.attrIdA.
         */
        public static final int[] styleableAttrsA = new int[]{16843173, 16843551, 16844359, 2130903090, 2130903609};
        public static final int[] styleableAttrsG = new int[]{2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512};
        public static final int[] styleableAttrsM = new int[]{16843173, 16844052};
        public static final int[] styleableAttrsO = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903504, 2130903513, 2130903514, 2130903515, 2130904172};
        public static final int[] styleableAttrsZ = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Many names share a value; for example styleableIndexA, Bb, H2, N and P are all 0, so an
         * index value alone does not say which array it belongs with.
         */
        public static final int styleableIndexA = 0;
        public static final int styleableIndexB = 1;
        public static final int styleableIndexBb = 0;
        public static final int styleableIndexC = 2;
        public static final int styleableIndexCc = 1;
        public static final int styleableIndexD = 3;
        public static final int styleableIndexDd = 2;
        public static final int styleableIndexE = 4;
        public static final int styleableIndexEe = 3;
        public static final int styleableIndexF = 5;
        public static final int styleableIndexFf = 4;
        public static final int styleableIndexG = 6;
        public static final int styleableIndexH = 7;
        /**
         * The suffix-2 run restarts at 0 rather than following the A-to-L values, so
         * styleableIndexH is 7 while styleableIndexH2 is 0.
         */
        public static final int styleableIndexH2 = 0;
        public static final int styleableIndexI = 8;
        public static final int styleableIndexI2 = 1;
        public static final int styleableIndexJ = 9;
        public static final int styleableIndexJ2 = 2;
        public static final int styleableIndexK = 10;
        public static final int styleableIndexK2 = 3;
        public static final int styleableIndexL = 11;
        public static final int styleableIndexL2 = 4;
        public static final int styleableIndexM2 = 5;
        public static final int styleableIndexN = 0;
        public static final int styleableIndexN2 = 6;
        public static final int styleableIndexO = 1;
        public static final int styleableIndexP = 0;
        public static final int styleableIndexQ = 1;
        public static final int styleableIndexR = 2;
        public static final int styleableIndexS = 3;
        public static final int styleableIndexT = 4;
        public static final int styleableIndexU = 5;
        public static final int styleableIndexV = 6;
        public static final int styleableIndexW = 7;
        public static final int styleableIndexX = 8;
        public static final int styleableIndexY = 9;

        private StyleableIds() {
        }
    }

    private AppResourceIds() {
    }
}
