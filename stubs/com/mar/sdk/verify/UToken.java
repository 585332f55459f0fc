// Stand-in for the game SDK host's login token type (not the real host): a type only.
package com.mar.sdk.verify;

public class UToken {
}
