/*
 * Groups per-slot ad settings under fixed fields, each holding one AdPositionModel reference or
 * null. The fields run P0 through P6 and then P9 through P19, eighteen in all, with no P7 or P8
 * field. Each slot has a getter and setter pair that reads or replaces the reference directly,
 * with no copying or checks. toString prints every slot in field order.
 */
package com.belmetor.squidvpn.model;

import java.io.Serializable;

/**
 * 广告模型
 */
public class AdPlacementModel implements Serializable {

    /**
     * Every slot starts as null and stays null until its setter runs, so code that reads a slot
     * must handle a missing position.
     */
    private AdPositionModel P0;

    private AdPositionModel P1;

    private AdPositionModel P2;

    private AdPositionModel P3;

    private AdPositionModel P4;

    private AdPositionModel P5;

    private AdPositionModel P6;

    /**
     * The numbering jumps from P6 to P9 here, so a slot key of P7 or P8 has no matching field in
     * this class.
     */
    private AdPositionModel P9;

    private AdPositionModel P10;

    private AdPositionModel P11;

    private AdPositionModel P12;

    private AdPositionModel P13;

    private AdPositionModel P14;

    private AdPositionModel P15;

    private AdPositionModel P16;

    private AdPositionModel P17;

    private AdPositionModel P18;

    private AdPositionModel P19;

    /**
     * Getters return the same instance the setter stored, so changing fields on the returned
     * AdPositionModel also changes what this placement holds.
     */
    public AdPositionModel getP0() {
        return P0;
    }

    /**
     * The setter parameter is lowercase (p0) while the field is uppercase (P0). Because the two
     * names differ in case, the assignment needs no this. prefix.
     */
    public void setP0(AdPositionModel p0) {
        P0 = p0;
    }

    public AdPositionModel getP1() {
        return P1;
    }

    public void setP1(AdPositionModel p1) {
        P1 = p1;
    }

    public AdPositionModel getP2() {
        return P2;
    }

    public void setP2(AdPositionModel p2) {
        P2 = p2;
    }

    public AdPositionModel getP3() {
        return P3;
    }

    public void setP3(AdPositionModel p3) {
        P3 = p3;
    }

    public AdPositionModel getP4() {
        return P4;
    }

    public void setP4(AdPositionModel p4) {
        P4 = p4;
    }

    public AdPositionModel getP5() {
        return P5;
    }

    public void setP5(AdPositionModel p5) {
        P5 = p5;
    }

    public AdPositionModel getP6() {
        return P6;
    }

    public void setP6(AdPositionModel p6) {
        P6 = p6;
    }

    public AdPositionModel getP9() {
        return P9;
    }

    public void setP9(AdPositionModel p9) {
        P9 = p9;
    }

    public AdPositionModel getP10() {
        return P10;
    }

    public void setP10(AdPositionModel p10) {
        P10 = p10;
    }

    public AdPositionModel getP11() {
        return P11;
    }

    public void setP11(AdPositionModel p11) {
        P11 = p11;
    }

    public AdPositionModel getP12() {
        return P12;
    }

    public void setP12(AdPositionModel p12) {
        P12 = p12;
    }

    public AdPositionModel getP13() {
        return P13;
    }

    public void setP13(AdPositionModel p13) {
        P13 = p13;
    }

    public AdPositionModel getP14() {
        return P14;
    }

    public void setP14(AdPositionModel p14) {
        P14 = p14;
    }

    public AdPositionModel getP15() {
        return P15;
    }

    public void setP15(AdPositionModel p15) {
        P15 = p15;
    }

    public AdPositionModel getP16() {
        return P16;
    }

    public void setP16(AdPositionModel p16) {
        P16 = p16;
    }

    public AdPositionModel getP17() {
        return P17;
    }

    public void setP17(AdPositionModel p17) {
        P17 = p17;
    }

    public AdPositionModel getP18() {
        return P18;
    }

    public void setP18(AdPositionModel p18) {
        P18 = p18;
    }

    public AdPositionModel getP19() {
        return P19;
    }

    public void setP19(AdPositionModel p19) {
        P19 = p19;
    }

    @Override
    public String toString() {
        // Each slot prints through AdPositionModel.toString, and an unset slot prints as, for
        // example, P0=null.
        return "AdPlacementModel{" +
                "P0=" + P0 +
                ", P1=" + P1 +
                ", P2=" + P2 +
                ", P3=" + P3 +
                ", P4=" + P4 +
                ", P5=" + P5 +
                ", P6=" + P6 +
                ", P9=" + P9 +
                ", P10=" + P10 +
                ", P11=" + P11 +
                ", P12=" + P12 +
                ", P13=" + P13 +
                ", P14=" + P14 +
                ", P15=" + P15 +
                ", P16=" + P16 +
                ", P17=" + P17 +
                ", P18=" + P18 +
                ", P19=" + P19 +
                '}';
    }
}
