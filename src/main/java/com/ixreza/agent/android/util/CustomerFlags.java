/*
 * Two constants, fixed at class load by comparing Agent.CUSTOMER with set customer identifiers.
 */
package com.ixreza.agent.android.util;

import com.ixreza.agent.android.Agent;

public final class CustomerFlags {
    public static final boolean isAlphaCustomer = Agent.CUSTOMER.equals("customer_alpha");
    public static final boolean isBetaCustomer = Agent.CUSTOMER.equals("customer_beta");
}
