// Stand-in for the ads library's ad listener: a(int) is called when an ad fails to load.
package com.google.android.gms.ads;

public abstract class a_2 {
    public void a(int errorCode) {
    }
}
