/* Stand-in for the push SDK's SubscribeResult: one entry of an alias/tag/account list answer.
 * Nothing here reads one, so it carries nothing. */
package com.heytap.mcssdk.mode;

public class SubscribeResult {
}
