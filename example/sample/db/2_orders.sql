CREATE TABLE orders (
    id SERIAL PRIMARY KEY,
    user_id TEXT NOT NULL REFERENCES users (id),
    total INTEGER NOT NULL
);
