/*
 * Marks itself as done and then runs the subclass's Do; the flag never clears.
 */
package com.belmetor.squidvpn.ads;

public abstract class TodoListener {
    private boolean isTodo;

    public void todo() {
        this.isTodo = true;

        Do();
    }
    public boolean isTodo(){
        return isTodo;
    }

    public abstract void Do();
}
