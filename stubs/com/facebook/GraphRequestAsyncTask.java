// Stand-in for the Facebook SDK (stubs/): the type of the SDK's running Graph requests. The app
// only loads it by name (FacebookPlugin.onCreate); no members are called.
package com.facebook;

public class GraphRequestAsyncTask {
}
