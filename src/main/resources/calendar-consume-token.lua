-- Takes tokens from every calendar period, or from none when one of them would go over its capacity.
-- KEYS[i]: the tokens taken in the current period of unit i.
-- ARGV[i]: JSON array [millis until the period ends, capacity, tokens, unit name].
-- Returns {"true"}, or {"false", message, millis until the latest of the full periods ends}.
local units = {}
local message, wait
for i, key in ipairs(KEYS) do
    local unit = cjson.decode(ARGV[i])
    local millis, capacity, tokens = tonumber(unit[1]), tonumber(unit[2]), tonumber(unit[3])
    if tonumber(redis.call('GET', key) or 0) + tokens > capacity then
        if wait == nil or millis > wait then
            message = 'Rate limit of ' .. capacity .. ' per ' .. unit[4] .. ' is reached'
            wait = millis
        end
    end
    units[i] = {millis, tokens}
end
if wait ~= nil then
    return {'false', message, wait}
end
for i, key in ipairs(KEYS) do
    redis.call('INCRBY', key, units[i][2])
    redis.call('PEXPIRE', key, units[i][1])
end
return {'true'}
