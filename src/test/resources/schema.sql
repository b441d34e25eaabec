CREATE TABLE example_order (
    id VARCHAR(32) PRIMARY KEY,
    name VARCHAR(64),
    amount INT,
    pay_time TIMESTAMP,
    deleted INT,
    org_code VARCHAR(32),
    create_time TIMESTAMP,
    create_user VARCHAR(32),
    create_user_name VARCHAR(64),
    update_time TIMESTAMP,
    update_user VARCHAR(32),
    update_user_name VARCHAR(64)
);
