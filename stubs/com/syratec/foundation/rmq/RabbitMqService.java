package com.syratec.foundation.rmq;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.foundation.SccAppContextUtil;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.core.env.Environment;

/**
 * Stand-in for the platform's RabbitMQ publisher: the message's fields as JSON, with a tenantId
 * header, to the queue scc.rmq.queue through the default exchange.
 */
public final class RabbitMqService {

    private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD,
            JsonAutoDetect.Visibility.ANY);

    private RabbitMqService() {
    }

    public static void sendMessage(long tenantId, Object message) throws JsonProcessingException {
        Message amqpMessage = MessageBuilder.withBody(MAPPER.writeValueAsBytes(message))
                .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                .setHeader("tenantId", tenantId)
                .setHeader("type", message.getClass().getSimpleName())
                .build();
        String queue = SccAppContextUtil.getService(Environment.class).getProperty("scc.rmq.queue");
        SccAppContextUtil.getService(RabbitTemplate.class).send("", queue, amqpMessage);
    }
}
