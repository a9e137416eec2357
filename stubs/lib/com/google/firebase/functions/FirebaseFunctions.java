// Stand-in for Firebase Functions: callable functions answered by the backend stand-in (see
// FirebaseBackend), as POST /functions/NAME with {"data": ...} and the reply {"result": ...}.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions sInstance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return sInstance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
