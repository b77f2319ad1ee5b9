-- A business entity of another app, read by the reconciliation run in the tests.
create table if not exists t_test_bizbill (fid bigint primary key, forgid bigint, fperiodid bigint, fcurrencyid bigint,
    fcustomerid bigint, fdeptid bigint, famount decimal(23, 10), fbillstatus varchar(1));
