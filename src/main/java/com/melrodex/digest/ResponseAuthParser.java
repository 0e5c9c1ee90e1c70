/*
 * Parses a response-auth byte payload into directives through DirectiveList and keeps the rspauth
 * value, failing with a SaslException when no such directive is present.
 */
package com.melrodex.digest;

import java.util.Iterator;

import javax.security.sasl.SaslException;

final class ResponseAuthParser {
    private String rspAuth = null;

    ResponseAuthParser(byte[] responseAuth) throws SaslException {
        DirectiveList directiveList = new DirectiveList(responseAuth);
        directiveList.parseDirectives();
        readRspAuth(directiveList);
    }

    private void readRspAuth(DirectiveList directiveList) throws SaslException {
        Iterator directives = directiveList.getIterator();
        while (directives.hasNext()) {
            Directive directive = (Directive) directives.next();
            // The name match is case-sensitive, and when rspauth appears more than once the last
            // one wins because the loop keeps overwriting.
            if (directive.getName().equals("rspauth")) {
                this.rspAuth = directive.getValue();
            }
        }
        if (this.rspAuth == null) {
            throw new SaslException("Missing response-auth directive.");
        }
    }

    public final String getRspAuth() {
        return this.rspAuth;
    }
}
