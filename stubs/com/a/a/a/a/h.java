// Stand-in for the billing library's transaction details: e (purchase info) .c (purchase data) .c product id / .e state.
package com.a.a.a.a;

public class h {
    public final a e;

    public h(String productId, f state) {
        this.e = new a(new b(productId, state));
    }

    public static class a {
        public final b c;

        public a(b c) {
            this.c = c;
        }
    }

    public static class b {
        public final String c;
        public final f e;

        public b(String c, f e) {
            this.c = c;
            this.e = e;
        }
    }
}
