package com.welderex.somalitv1;

/** The payment screen for +251 numbers, whose plan comes as "plan". */
public class Payment2 extends Payment {

    @Override
    protected String planExtra() {
        return "plan";
    }
}
