// Stand-in for the platform's security token of a modeler.
package com.lanvebex.vplm.data.interfaces;

public interface IPLMSecurityToken {
}
