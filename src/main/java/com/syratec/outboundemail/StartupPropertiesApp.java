/*
 * Binds the top-level app.naslocation property through its setter and exposes it to
 * StartupProperties, which copies it in its constructor. toString prints the value only when it is
 * set.
 */
package com.syratec.outboundemail;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("app") 
public class StartupPropertiesApp {
    
    @NotEmpty
    private String naslocation;
    
    public StartupPropertiesApp() {
        // empty
    }

    /**
     * @return the naslocation
     */
    public String getNaslocation() {
        return naslocation;
    }

    /**
     * @param naslocation the naslocation to set
     */
    public void setNaslocation(String naslocation) {
        this.naslocation = naslocation;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StartupPropertiesApp [");
        // A null value prints "StartupPropertiesApp []"; "/data" prints "StartupPropertiesApp
        // [naslocation=/data]".
        if(null != naslocation) {
            sb.append("naslocation=");
            sb.append(naslocation);
        }
        sb.append("]");
        return sb.toString();
    }

}
