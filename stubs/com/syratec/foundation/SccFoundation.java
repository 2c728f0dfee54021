package com.syratec.foundation;

import org.springframework.amqp.core.Queue;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the platform's foundation library configuration: brings in the foundation and db
 * stand-ins of stubs/, and declares the agent console's queue that RabbitMqService publishes to.
 */
@Configuration
@ComponentScan({ "com.syratec.foundation", "com.syratec.db" })
public class SccFoundation {

    @Bean
    public Queue agentConsoleQueue(@Value("${scc.rmq.queue}") String name) {
        return new Queue(name);
    }
}
