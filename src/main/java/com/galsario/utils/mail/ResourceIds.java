/*
 * Holds int constants grouped into nested final holder classes by category, none of which can be
 * instantiated. All values are fixed literals, so nothing is computed at run time. The
 * StyleableIds arrays reuse several AttrIds values, and plain int fields sit alongside those
 * arrays. Each scalar is a static final int with a constant initializer, so Java inlines it into
 * any class that reads it, and changing a value needs those readers recompiled. The arrays are
 * ordinary references that are read at run time.
 */
package com.galsario.utils.mail;

/**
 * R
 */
public final class ResourceIds {
    /**
     * Private constructor: the outer class serves only as a namespace for the nested holders.
     */
    private ResourceIds() {
    }

    /**
     * Several of these values reappear inside StyleableIds arrays: attrA in attrSetD, attrC
     * through attrI in attrSetJ, attrN and attrO in attrSetA, and attrB, attrJ, attrK, attrL and
     * attrP in attrSetR. Editing one of those constants without the matching array entry leaves
     * the two out of step. The values here are declared in ascending order.
     */
    public static final class AttrIds {
        private AttrIds() {
        }

        public static final int attrA = 0x7f030032;
        public static final int attrB = 0x7f0301d0;
        public static final int attrC = 0x7f0301d2;
        public static final int attrD = 0x7f0301d3;
        public static final int attrE = 0x7f0301d4;
        public static final int attrF = 0x7f0301d5;
        public static final int attrG = 0x7f0301d6;
        public static final int attrH = 0x7f0301d7;
        public static final int attrI = 0x7f0301d8;
        public static final int attrJ = 0x7f0301d9;
        public static final int attrK = 0x7f0301da;
        public static final int attrL = 0x7f0301db;
        public static final int attrM = 0x7f030303;
        public static final int attrN = 0x7f03034e;
        public static final int attrO = 0x7f03037a;
        public static final int attrP = 0x7f03046c;
    }

    /**
     * Declared in ascending order, as are StringIds, DimenIds, LayoutIds and StyleIds; IdIds is
     * the one holder that is not.
     */
    public static final class ColorIds {
        private ColorIds() {
        }

        public static final int colorA = 0x7f05001b;
        public static final int colorB = 0x7f05001c;
        public static final int colorC = 0x7f05024b;
        public static final int colorD = 0x7f05024c;
    }

    /**
     * stringA through stringG and stringH through stringV form two runs of consecutive values,
     * each written out as a literal, so inserting a name shifts nothing else.
     */
    public static final class StringIds {
        private StringIds() {
        }

        public static final int stringA = 0x7f06005c;
        public static final int stringB = 0x7f06005d;
        public static final int stringC = 0x7f06005e;
        public static final int stringD = 0x7f06005f;
        public static final int stringE = 0x7f060060;
        public static final int stringF = 0x7f060061;
        public static final int stringG = 0x7f060062;
        public static final int stringH = 0x7f060229;
        public static final int stringI = 0x7f06022a;
        public static final int stringJ = 0x7f06022b;
        public static final int stringK = 0x7f06022c;
        public static final int stringL = 0x7f06022d;
        public static final int stringM = 0x7f06022e;
        public static final int stringN = 0x7f06022f;
        public static final int stringO = 0x7f060230;
        public static final int stringP = 0x7f060231;
        public static final int stringQ = 0x7f060232;
        public static final int stringR = 0x7f060233;
        public static final int stringS = 0x7f060234;
        public static final int stringT = 0x7f060235;
        public static final int stringU = 0x7f060236;
        public static final int stringV = 0x7f060237;
    }

    /**
     * The values skip one number between dimenH and dimenI, so the letters do not map one-to-one
     * onto consecutive values.
     */
    public static final class DimenIds {
        private DimenIds() {
        }

        public static final int dimenA = 0x7f0700a5;
        public static final int dimenB = 0x7f0700a6;
        public static final int dimenC = 0x7f0700a7;
        public static final int dimenD = 0x7f0700a8;
        public static final int dimenE = 0x7f0700a9;
        public static final int dimenF = 0x7f0700aa;
        public static final int dimenG = 0x7f0700ab;
        public static final int dimenH = 0x7f0700ac;
        public static final int dimenI = 0x7f0700ae;
        public static final int dimenJ = 0x7f0700af;
        public static final int dimenK = 0x7f0700b0;
        public static final int dimenL = 0x7f0700b1;
    }

    /**
     * The uppercase names come first, and idA through idG are consecutive.
     */
    public static final class IdIds {
        private IdIds() {
        }

        public static final int idA = 0x7f080029;
        public static final int idB = 0x7f08002a;
        public static final int idC = 0x7f08002b;
        public static final int idD = 0x7f08002c;
        public static final int idE = 0x7f08002d;
        public static final int idF = 0x7f08002e;
        public static final int idG = 0x7f08002f;
        public static final int idH = 0x7f08003b;
        public static final int idI = 0x7f08003d;
        public static final int idJ = 0x7f08003e;
        public static final int idK = 0x7f080044;
        public static final int idL = 0x7f080045;
        public static final int idM = 0x7f080054;
        public static final int idN = 0x7f08005f;
        public static final int idO = 0x7f080079;
        public static final int idP = 0x7f08009e;
        public static final int idQ = 0x7f0800c6;
        public static final int idR = 0x7f0800dd;
        public static final int idS = 0x7f0800df;
        public static final int idT = 0x7f0800eb;
        public static final int idU = 0x7f0800ee;
        public static final int idV = 0x7f0800fc;
        public static final int idW = 0x7f0800fd;
        public static final int idX = 0x7f080148;
        public static final int idY = 0x7f08014a;
        public static final int idZ = 0x7f08014b;
        /**
         * From here the lowercase names alternate between two runs. idLowerA through idLowerZ take
         * the consecutive values just below idA, while the names ending in 0 ascend from just
         * above idZ and stop at idLowerT0. Declaration order is therefore not value order in this
         * holder.
         */
        public static final int idLowerA = 0x7f08000f;
        public static final int idLowerA0 = 0x7f08014c;
        public static final int idLowerB = 0x7f080010;
        public static final int idLowerB0 = 0x7f080172;
        public static final int idLowerC = 0x7f080011;
        public static final int idLowerC0 = 0x7f080173;
        public static final int idLowerD = 0x7f080012;
        public static final int idLowerD0 = 0x7f0801be;
        public static final int idLowerE = 0x7f080013;
        public static final int idLowerE0 = 0x7f0801bf;
        public static final int idLowerF = 0x7f080014;
        public static final int idLowerF0 = 0x7f0801c0;
        public static final int idLowerG = 0x7f080015;
        public static final int idLowerG0 = 0x7f0801c1;
        public static final int idLowerH = 0x7f080016;
        public static final int idLowerH0 = 0x7f0801c2;
        public static final int idLowerI = 0x7f080017;
        public static final int idLowerI0 = 0x7f0801c3;
        public static final int idLowerJ = 0x7f080018;
        public static final int idLowerJ0 = 0x7f0801c4;
        public static final int idLowerK = 0x7f080019;
        public static final int idLowerK0 = 0x7f0801c5;
        public static final int idLowerL = 0x7f08001a;
        public static final int idLowerL0 = 0x7f0801c6;
        public static final int idLowerM = 0x7f08001b;
        public static final int idLowerM0 = 0x7f0801c7;
        public static final int idLowerN = 0x7f08001c;
        public static final int idLowerN0 = 0x7f0801c8;
        public static final int idLowerO = 0x7f08001d;
        public static final int idLowerO0 = 0x7f0801c9;
        public static final int idLowerP = 0x7f08001e;
        public static final int idLowerP0 = 0x7f0801ca;
        public static final int idLowerQ = 0x7f08001f;
        public static final int idLowerQ0 = 0x7f0801d0;
        public static final int idLowerR = 0x7f080020;
        public static final int idLowerR0 = 0x7f0801d1;
        public static final int idLowerS = 0x7f080021;
        public static final int idLowerS0 = 0x7f0801e0;
        public static final int idLowerT = 0x7f080022;
        public static final int idLowerT0 = 0x7f0801e1;
        public static final int idLowerU = 0x7f080023;
        public static final int idLowerV = 0x7f080024;
        public static final int idLowerW = 0x7f080025;
        public static final int idLowerX = 0x7f080026;
        public static final int idLowerY = 0x7f080027;
        public static final int idLowerZ = 0x7f080028;
    }

    /**
     * A single constant, as in MenuIds.
     */
    public static final class IntegerIds {
        private IntegerIds() {
        }

        public static final int integerA = 0x7f090031;
    }

    public static final class LayoutIds {
        private LayoutIds() {
        }

        public static final int layoutA = 0x7f0b0021;
        public static final int layoutB = 0x7f0b0069;
        public static final int layoutC = 0x7f0b006a;
        public static final int layoutD = 0x7f0b006b;
        public static final int layoutE = 0x7f0b006c;
        public static final int layoutF = 0x7f0b006d;
        public static final int layoutG = 0x7f0b006e;
    }

    public static final class MenuIds {
        private MenuIds() {
        }

        public static final int menuA = 0x7f1000ef;
    }

    /**
     * Two ascending runs, styleA to styleE and styleF to styleG.
     */
    public static final class StyleIds {
        private StyleIds() {
        }

        public static final int styleA = 0x7f1101e0;
        public static final int styleB = 0x7f1101e1;
        public static final int styleC = 0x7f1101e2;
        public static final int styleD = 0x7f1101e3;
        public static final int styleE = 0x7f1101e4;
        public static final int styleF = 0x7f110329;
        public static final int styleG = 0x7f11032a;
    }

    /**
     * Mixes int arrays with small int fields that range from 0 to 11 and repeat across groups,
     * unlike the other holders. For example valueD, valueQ, valueLowerB, valueLowerE, valueLowerK
     * and valueLowerS are all 0.
     */
    public static final class StyleableIds {
        /**
         * Holds exactly the values of attrN and attrO, in that order.
         */
        public static final int[] attrSetA = {0x7f03034e, 0x7f03037a};
        public static final int valueA = 8;
        public static final int valueB = 9;
        /**
         * Five entries: three values declared in no holder here, then attrA, then a value AttrIds
         * does not declare.
         */
        public static final int[] attrSetD = {0x010101a5, 0x0101031f, 0x01010647, 0x7f030032, 0x7f030239};
        public static final int valueD = 0;
        public static final int valueE = 1;
        public static final int valueF = 2;
        public static final int valueG = 3;
        public static final int valueH = 4;
        public static final int valueI = 5;
        public static final int valueJ = 6;
        public static final int valueK = 7;
        /**
         * Seven entries, equal in order to attrC through attrI.
         */
        public static final int[] attrSetJ = {0x7f0301d2, 0x7f0301d3, 0x7f0301d4, 0x7f0301d5, 0x7f0301d6, 0x7f0301d7, 0x7f0301d8};
        public static final int valueL = 8;
        public static final int valueM = 9;
        public static final int valueN = 10;
        public static final int valueO = 11;
        /**
         * Ten entries: five values declared in no holder, followed by attrB, attrJ, attrK, attrL
         * and attrP in ascending order.
         */
        public static final int[] attrSetR = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0301d0, 0x7f0301d9, 0x7f0301da, 0x7f0301db, 0x7f03046c};
        public static final int valueQ = 0;
        public static final int valueR = 1;
        /**
         * Its position among the fields has no effect, since static fields still initialize in
         * textual order.
         */
        private StyleableIds() {
        }

        public static final int valueLowerB = 0;
        public static final int valueLowerC = 1;
        /**
         * Twelve entries, none of which is declared in another holder of this class.
         */
        public static final int[] attrSetC = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
        public static final int valueLowerE = 0;
        public static final int valueLowerF = 1;
        public static final int valueLowerG = 2;
        public static final int valueLowerH = 3;
        public static final int valueLowerI = 4;
        /**
         * Two entries; the first is also the first entry of attrSetD.
         */
        public static final int[] attrSetP = {0x010101a5, 0x01010514};
        public static final int valueLowerK = 0;
        public static final int valueLowerL = 1;
        public static final int valueLowerM = 2;
        public static final int valueLowerN = 3;
        public static final int valueLowerO = 4;
        public static final int valueLowerP = 5;
        public static final int valueLowerQ = 6;
        /**
         * valueLowerS through valueLowerZ restart at 0 and run to 7, the same values as valueD
         * through valueK.
         */
        public static final int valueLowerS = 0;
        public static final int valueLowerT = 1;
        public static final int valueLowerU = 2;
        public static final int valueLowerV = 3;
        public static final int valueLowerW = 4;
        public static final int valueLowerX = 5;
        public static final int valueLowerY = 6;
        public static final int valueLowerZ = 7;
    }
}
