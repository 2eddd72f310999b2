/*
 * Temporary credentials made up of an access key id, a secret, an expiry and a security token.
 */
package com.telrilio.parent.utils.log

data class AliYunLogSTSBean(var accessKeyId: String,
                            var accessKeySecret: String,
                            var expiration: String,
                            var securityToken: String)
