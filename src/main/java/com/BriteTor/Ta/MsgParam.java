/*
 * Pairs two publicly mutable int values, both set together by the constructor.
 */
package com.BriteTor.Ta;

public class MsgParam {
    public int mwParam, mlParam;

    public MsgParam(int mwParam, int mlParam) {
        this.mwParam = mwParam;
        this.mlParam = mlParam;
    }
}
