// Stand-in for the game SDK host's user data type (not the real host): a type only.
package com.mar.sdk;

public class UserExtraData {
}
