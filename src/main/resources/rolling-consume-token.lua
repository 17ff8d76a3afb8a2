-- Takes tokens in every sliding window, or in none when one of them would go over its capacity.
-- KEYS[i]: sorted set of the tokens taken in window i, scored by epoch millis.
-- ARGV[i]: JSON array [window start millis, now millis, window seconds, capacity, request id, tokens, name].
-- Returns {"true"}, or {"false", message, epoch millis when enough tokens of the latest full window have left}.
local windows = {}
local message, refill
for i, key in ipairs(KEYS) do
    local window = cjson.decode(ARGV[i])
    local start, now, capacity, tokens = tonumber(window[1]), tonumber(window[2]), tonumber(window[4]), tonumber(window[6])
    redis.call('ZREMRANGEBYSCORE', key, '-inf', start)
    local excess = redis.call('ZCARD', key) + tokens - capacity
    if excess > 0 then
        -- the window has room again once its excess oldest tokens have left it, or once it is empty
        local oldest = redis.call('ZRANGE', key, excess - 1, excess - 1, 'WITHSCORES')
        local at = tonumber(oldest[2] or now) + now - start
        if refill == nil or at > refill then
            message = 'Rate limit of ' .. capacity .. ' per ' .. window[7] .. ' is reached'
            refill = at
        end
    end
    windows[i] = window
end
if refill ~= nil then
    return {'false', message, refill}
end
for i, key in ipairs(KEYS) do
    local window = windows[i]
    for token = 1, tonumber(window[6]) do
        redis.call('ZADD', key, window[2], window[5] .. ':' .. token)
    end
    -- the seconds are rounded down: one more keeps the key for at least its whole window
    redis.call('EXPIRE', key, tonumber(window[3]) + 1)
end
return {'true'}
