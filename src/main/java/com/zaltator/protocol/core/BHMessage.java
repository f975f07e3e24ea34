/*
 * A plain mutable carrier for a message code, three int arguments and an optional object, all
 * public fields; the empty constructor leaves them at zero and null.
 */
package com.zaltator.protocol.core;

public class BHMessage{
    public int what;
    public int arg1;
    public int arg2;
    public int arg3;
    public Object obj;
    public BHMessage(){}
    public BHMessage(int what, int arg1, int arg2, int arg3){
        this.what=what;
        this.arg1=arg1;
        this.arg2=arg2;
        this.arg3=arg3;
    }
    public BHMessage(int what, int arg1, int arg2, int arg3, Object obj){
        this.what=what;
        this.arg1=arg1;
        this.arg2=arg2;
        this.arg3=arg3;
        this.obj=obj;
    }
}
