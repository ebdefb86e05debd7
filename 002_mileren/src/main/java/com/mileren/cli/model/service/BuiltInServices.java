/*
 * Plain data model for a set of nine named built-in services, with accessor names suited to
 * bean-style mapping such as the Jackson library used here. Each field starts as a fresh Service,
 * so a document that omits an entry still yields a usable object rather than null. getServices
 * gathers all nine, each under a fixed lowercase key, so callers can loop over them instead of
 * calling each getter.
 */
package com.mileren.cli.model.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mileren.cli.model.Pair;

import java.util.Arrays;
import java.util.List;

public class BuiltInServices {
    Service grafana = new Service();
    Service influxDB = new Service();
    Service manager = new Service();
    Service zeppelin = new Service();
    Service zipkin = new Service();
    Service kafka = new Service();
    Service telegraf = new Service();
    Service mongodb = new Service();
    Service postgreSQL = new Service();

    @JsonIgnore
    public List<Pair<String, Service>> getServices() {
        return Arrays.asList(new Pair<>("grafana", getGrafana()), new Pair<>("influxdb", getInfluxDB()),
            new Pair<>("manager", getManager()), new Pair<>("zeppelin", getZeppelin()), new Pair<>("zipkin", getZipkin()),
            new Pair<>("kafka", getKafka()), new Pair<>("telegraf", getTelegraf()), new Pair<>("mongodb", getMongodb()),
            new Pair<>("postgresql", getPostgreSQL()));
    }

    public Service getGrafana() {
        return grafana;
    }

    public void setGrafana(Service grafana) {
        this.grafana = grafana;
    }

    public Service getInfluxDB() {
        return influxDB;
    }

    public void setInfluxDB(Service influxDB) {
        this.influxDB = influxDB;
    }

    public Service getManager() {
        return manager;
    }

    public void setManager(Service manager) {
        this.manager = manager;
    }

    public Service getZeppelin() {
        return zeppelin;
    }

    public void setZeppelin(Service zeppelin) {
        this.zeppelin = zeppelin;
    }

    public Service getZipkin() {
        return zipkin;
    }

    public void setZipkin(Service zipkin) {
        this.zipkin = zipkin;
    }

    public Service getKafka() {
        return kafka;
    }

    public void setKafka(Service kafka) {
        this.kafka = kafka;
    }

    public Service getTelegraf() {
        return telegraf;
    }

    public void setTelegraf(Service telegraf) {
        this.telegraf = telegraf;
    }

    public Service getMongodb() {
        return mongodb;
    }

    public void setMongodb(Service mongodb) {
        this.mongodb = mongodb;
    }

    public Service getPostgreSQL() {
        return postgreSQL;
    }

    public void setPostgreSQL(Service postgreSQL) {
        this.postgreSQL = postgreSQL;
    }
}
